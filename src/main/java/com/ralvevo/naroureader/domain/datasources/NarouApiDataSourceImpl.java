/*
 * Fetches novel data over HTTP and turns it into ListBean lists. Each public method calls
 * getter.get() for a client and makes its main request. It then returns the text, streams it to a
 * file, or parses it through GetNovelData or NarouApiManager. Several methods accept a spoiled
 * novel: when the normal result lacks it, CacheHelper.getSearchExcluded looks it up alone, and
 * spoil always places it first. Failed or empty responses mostly surface as IOException.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.asynctasks.GetNovelData;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

class NarouApiDataSourceImpl implements NarouApiDataSource {
  private static final String FORMAT_RANKING_DATE = "yyyyMMdd";

  @Override
  public String get(@NonNull String url, @NonNull Supplier<HttpGet> getter)
    throws IOException, InterruptedException {
    HttpGet get = getter.get();
    String result = get.get(url);
    // A null or empty body throws, so callers never receive an empty string.
    if (result == null || result.length() == 0)
      throw new IOException("empty result at get novels");
    return result;
  }

  @Override
  public String getRanking(
    @NonNull RankingType type, @NonNull Calendar date,
    @NonNull Supplier<HttpGet> getter
  )
    throws IOException, InterruptedException {
    HttpGet get = getter.get();
    final String url = rankingApiUrl(type, date);
    final String s = get.get(url);

    // The checks run in order: a failed request first, then an empty body, then a body starting
    // with "Error:", whose own text becomes the exception message with the URL appended.
    if (!get.isSuccessful()) {
      throw new IOException("failed to get ranking: " + url);
    } else if (s == null || s.length() == 0) {
      throw new IOException("received ranking is empty: " + url);
    } else if (s.startsWith("Error:")) {
      throw new IOException(s + ": " + url);
    }

    return s;
  }

  /**
   * Fills the url_api_ranking string resource with the date, formatted by DateUtil.jstString using
   * the eight-digit yyyyMMdd pattern, and the type's postfix.
   */
  private String rankingApiUrl(RankingType type, Calendar date) {
    Context context = RootModule.getContext();
    return context.getString(
      R.string.url_api_ranking,
      DateUtil.jstString(FORMAT_RANKING_DATE, date),
      type.postfix
    );
  }

  @Override
  public List<ListBean> get(
    List<ListBean> list,
    boolean getAll,
    ListBean spoiled,
    @NonNull Supplier<HttpGet> getter
  )
    throws IOException, InterruptedException, JSONException {
    HttpGet get = getter.get();
    final String spoiledNcode = (spoiled != null) ? spoiled.getNcode() : null;

    Map<String, ListBean> map = new GetNovelData(get).get(list, getAll);

    // A spoiled novel absent from the batch is fetched separately. The entry is added only when
    // getSearchExcluded returns one.
    if (spoiledNcode != null && map.get(spoiledNcode) == null) {
      ListBean excluded = CacheHelper.getSearchExcluded(spoiled.getApiType(), spoiledNcode, get);
      if (excluded != null) {
        map.put(spoiledNcode, excluded);
      }
    }

    // Entries come out in the map's iteration order, one per key.
    return new ArrayList<>(map.values());
  }

  @Override
  public Pair<List<ListBean>, String> spoil(final String url, final ListBean spoiled, @NonNull Supplier<HttpGet> getter) throws IOException, InterruptedException, URISyntaxException {
    HttpGet get = getter.get().useBrowserCookie();
    String nextUrl = null;
    Map<String, ListBean> ncopBeans;

    // The normal path fetches the page, rewrites short hrefs to absolute form, finds the next-page
    // link and extracts entries. If url is not a valid URI, the fallback parses entries from the
    // URL text itself, rethrows only when none are found, and leaves nextUrl null.
    try {
      URI base = new URI(url);

      String html = get.get(url);
      // An empty page returns null rather than a pair, so callers must check for null.
      if (html == null || html.length() == 0) return null;

      html = resolveAnchor(base, html);
      String next = getNextUrl(base, html);

      ncopBeans = NarouApiManager.getListBeansFromUrl(html);
      nextUrl = next;
    } catch (URISyntaxException e) {
      ncopBeans = NarouApiManager.getListBeansFromUrl(url);
      if (ncopBeans.isEmpty()) throw e;
    }

    // The capacity leaves room for the spoiled entry. It is removed from the parsed map by ncode
    // and added first, so it appears exactly once and at the head.
    List<ListBean> list = new ArrayList<>(ncopBeans.size() + 1);
    if (spoiled != null) {
      ncopBeans.remove(spoiled.getNcode());
      list.add(spoiled);
    }
    list.addAll(ncopBeans.values());

    return new Pair<>(list, nextUrl);
  }

  /**
   * For each href made only of slashes, letters and digits, the matched text is dropped and the
   * base-resolved absolute URL plus a newline is written in its place. For a base ending in
   * /list/, href="x1" becomes that base followed by x1. Hrefs that fail URI parsing stay as they
   * are. The rewritten text is followed by the entire original html.
   */
  private String resolveAnchor(URI base, String html) {
    StringBuffer resolved = new StringBuffer();
    Matcher matcher = Pattern.compile("href=\"([/a-zA-Z0-9]+?)\"").matcher(html);

    while (matcher.find()) {
      if (1 != matcher.groupCount()) {
        continue;
      }
      String result1 = matcher.group(1);
      if (result1 == null) continue;

      URI href;
      try {
        href = new URI(result1);
        matcher.appendReplacement(resolved, "");
        resolved.append(base.resolve(href).toString()).append('\n');
      } catch (URISyntaxException e) {
        //ignore
      }
    }

    matcher.appendTail(resolved);
    return resolved.append(html).toString();
  }

  /**
   * Finds the first anchor marked as the next page, by class nextlink or by a title or aria-label
   * meaning "next page". It then takes that anchor's href, resolves it against base and unescapes
   * HTML entities, so &amp; becomes &. It returns null when no such anchor or href exists.
   */
  private String getNextUrl(URI base, final String html) {
    if (html == null || html.length() == 0) return null;

    Pattern pattern = Pattern.compile("<a[^>]+?(class=\"nextlink\"|title=\"次のページ\"|aria-label=\"次のページ\")[^>]*?>");
    Matcher matcher = pattern.matcher(html);
    if (!matcher.find()) return null;

    final String result = matcher.group();
    matcher = Pattern.compile("<a[^>]+?href=\"(.+?)\"[^>]*?>").matcher(result);
    if (!matcher.find()) return null;
    final String result1 = matcher.group(1);
    if (result1 == null) return null;

    return StringUtil.unescapeHtml(base.resolve(result1).toString());
  }

  @Override
  public Pair<List<ListBean>, Integer> search(
    final String url,
    final String urlReg,
    final String spoiledNcode,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException, JSONException {
    HttpGet get = getter.get();

    String jsonString = get.get(url);
    // A body that is not a JSON array throws JSONException here.
    JSONArray jsonArray = new JSONArray(jsonString);

    List<ListBean> ncopList = NarouApiManager.jsonToList(new CacheSetting(), jsonArray, urlReg);
    // The total is capped at 2000, so a reported 5321 becomes 2000.
    int allCount = Math.min(2000, NarouApiManager.allCount(jsonArray));

    // A null list throws IOException. An empty list with a spoiled ncode triggers a separate
    // lookup; if that finds the novel, the result becomes that single entry with a count of 1.
    if (ncopList == null) {
      throw new IOException("search novel error");
    } else if (spoiledNcode != null && ncopList.isEmpty()) {
      ListBean spoiled = CacheHelper.getSearchExcluded(urlReg, spoiledNcode, get);
      if (spoiled != null) {
        ncopList = Collections.singletonList(spoiled);
        allCount = 1; //ひとつしか取得していないので件数は１
      }
    }

    return new Pair<>(ncopList, allCount);
  }

  @Override
  public void getRankingFromNRS(
    @NonNull File target,
    @NonNull Supplier<HttpGet> getter
  ) throws IOException, InterruptedException {
    HttpGet get = getter.get();
    String url = RootModule.k(R.string.url_ranking_cache);
    get.addHeader("PX-Header", "ranking");
    // The response streams straight into the target file through a 65536-byte buffer.
    // FileOutputStream truncates any existing file, and try-with-resources closes the stream even
    // when the request throws.
    try (
      OutputStream os = new BufferedOutputStream(new FileOutputStream(target), 0x10000)
    ) {
      get.get(url, os);
    }
  }
}
