/*
 * Converts novel-search and ranking API responses into ListBean objects, maps and ContentValues
 * rows, and pulls novel codes and episode numbers out of URLs. The responses are JSON arrays whose
 * first element holds the total count. jsonToList and jsonToNCodeMap skip that element and key
 * results by ncode, lowercased with the Japanese locale. updateListBean maps each item's fields.
 * The URL helpers share spoilUrl, which hands each matched valid server and ncode to an
 * ItemSpoiledHandler until it returns false.
 */
package com.ralvevo.naroureader.utils;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.domain.entities.IndexPage;
import com.ralvevo.naroureader.settings.CacheSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NarouApiManager {

    // ～～～～～～～～～～～～～～～～～～～～～～～～～～
    // フィールド変数
    // ～～～～～～～～～～～～～～～～～～～～～～～～～～
    // 小説情報を取得するJSONの名称設定
    public static final String JSON_NAME_ALL_COUNT = "allcount";
    public static final String JSON_NAME_GENERAL_ALL_NO = "general_all_no";
    public static final String JSON_NAME_NCODE = "ncode";
    public static final String JSON_NAME_USER_ID = "userid";
    public static final String JSON_NAME_WRITER = "writer";
    public static final String JSON_NAME_TITLE = "title";
    public static final String JSON_NAME_END = "end";
    public static final String JSON_NAME_NOVEL_TYPE = "noveltype";
    public static final String JSON_NAME_GENERAL_LASTUP = "general_lastup";
    public static final String JSON_NAME_UPDATED_AT = "novelupdated_at";
    public static final String JSON_NAME_GENRE = "genre";
    public static final String JSON_NAME_NOCGENRE = "nocgenre";
    public static final String JSON_NAME_STORY = "story";
    public static final String JSON_NAME_KEYWORD = "keyword";
    public static final String JSON_NAME_ALL_POINT = "all_point";

    // ランキング情報を取得するJSONの名称設定
    public static final String JSON_NAME_RANK = "rank";
    public static final String JSON_NAME_PT = "pt";

    /**
     * Group 1 is the subdomain, group 2 the optional info-top path, and group 3 the ncode: n, four
     * digits, then lowercase letters. For //ncode.syosetu.com/n1234ab/, group 1 is ncode and group
     * 3 is n1234ab.
     */
    private final static Pattern PATTERN_NOVEL_URL = Pattern.compile("//(ncode|novel18|novel18|novel18)\\.syosetu\\.com/(novelview/infotop/ncode/)?(n\\d{4}[a-z]+)");

    /**
     * Like the novel pattern but needs a slash and digits after the ncode, captured as group 4.
     * For //ncode.syosetu.com/n1234ab/5, group 4 is 5.
     */
    private final static Pattern PATTERN_EPISODE_URL = Pattern.compile("//(ncode|novel18|novel18|novel18)\\.syosetu\\.com/(novelview/infotop/ncode/)?(n\\d{4}[a-z]+)/([0-9]+)");

    private static final String TAG = "NarouApiManager";

    /**
     * getString and getInt throw JSONException when a required key is missing, leaving the bean
     * partly filled. userid is optional. genre wins over nocgenre, and story is set only together
     * with one of them. novel type and end flag are stored as the decimal strings of their
     * integers.
     */
    public static void updateListBean(ListBean bean, JSONObject json, String server) throws JSONException {
        bean.setNcode(json.getString(JSON_NAME_NCODE).toLowerCase(Locale.JAPAN));
        bean.setNovelType(String.valueOf(json.getInt(JSON_NAME_NOVEL_TYPE)));
        bean.setEndFlg(String.valueOf(json.getInt(JSON_NAME_END)));
        bean.setAllNo(json.getInt(JSON_NAME_GENERAL_ALL_NO));
        bean.setUpdateDatetime(json.getString(JSON_NAME_GENERAL_LASTUP));
        bean.setBatchDatetime(json.getString(JSON_NAME_UPDATED_AT));
        bean.setKeyword(json.getString(JSON_NAME_KEYWORD));
        bean.setTitle(StringUtil.unescapeHtml(json.getString(JSON_NAME_TITLE)));
        bean.setWriter(StringUtil.unescapeHtml(json.getString(JSON_NAME_WRITER)));
        if (json.has(JSON_NAME_USER_ID)) {
            bean.setUserId(String.valueOf(json.get(JSON_NAME_USER_ID)));
        }

        if (json.has(JSON_NAME_GENRE) && json.has(JSON_NAME_STORY)) {
            bean.setGenre(json.getInt(JSON_NAME_GENRE));
            bean.setStory(StringUtil.unescapeHtml(json.getString(JSON_NAME_STORY)));
        } else if (json.has(JSON_NAME_NOCGENRE) && json.has(JSON_NAME_STORY)) {
            bean.setGenre(json.getInt(JSON_NAME_NOCGENRE));
            bean.setStory(StringUtil.unescapeHtml(json.getString(JSON_NAME_STORY)));
        }

        // Must follow the genre branch, because getDiv reads the genre just set. If neither genre
        // key was present, it reads the bean's earlier value.
        bean.setDiv(ApiUtil.getDiv(server, bean.getGenre()));
        bean.setPoint(json.getInt(JSON_NAME_ALL_POINT));
    }

    /**
     * Copies every ListBean field into the column names of the stored novel row. Nothing is
     * validated, and null getters are stored as given.
     */
    public static void updateContentValues(ContentValues content, ListBean value) {
        content.put("title", value.getTitle());
        content.put("writer", value.getWriter());
        content.put("ncode", value.getNcode());
        content.put("user_id", value.getUserId());
        content.put("dcode", value.getDcode());
        content.put("div", value.getDiv());
        content.put("all_no", value.getAllNo());
        content.put("now_no", value.getNowNo());
        content.put("novel_type", value.getNovelType());
        content.put("end_flg", value.getEndFlg());
        content.put("status_flg", value.getStatusFlg());
        content.put("lock_flg", value.getLockFlg());
        content.put("del_flg", value.getDelFlg());
        content.put("update_datetime", value.getUpdateDatetime());
        content.put("regist_datetime", value.getRegistDatetime());
        content.put("revision_update_datetime", value.getRevisionUpdateDatetime());
        content.put("batch_datetime", value.getBatchDatetime());
        content.put("cache_mode", value.getCacheMode());
        content.put("cache_preload", value.getCachePreload());
        content.put("cache_size", value.getCacheSize());
        content.put("scroll_position", value.getScrollPosition());
        content.put("scroll_index", value.getScrollIndex());
        content.put("genre", value.getGenre());
        content.put("story", value.getStory());
        content.put("keyword", value.getKeyword());
    }

    /**
     * Builds a ranking row. The ncode is lowercased so it matches the keys produced by the list
     * parsers.
     */
    public static void updateContentValues(ContentValues content, JSONObject json) throws JSONException {
        String ncode = json.getString(NarouApiManager.JSON_NAME_NCODE).toLowerCase(Locale.JAPAN);
        content.put("rank", json.getInt(NarouApiManager.JSON_NAME_RANK));
        content.put("ncode", ncode);
        content.put("point", json.getInt(NarouApiManager.JSON_NAME_PT));
    }

    /**
     * Reads the count from element 0. An empty array makes getJSONObject throw JSONException.
     */
    public static int allCount(JSONArray json) throws JSONException {
        return json.getJSONObject(0).getInt(JSON_NAME_ALL_COUNT);
    }

    /**
     * A LinkedHashMap keeps API order and keeps only the first item of each ncode. For items n1,
     * n2, n1 the result is [n1 (first), n2]. An array holding only the count gives an empty list.
     * Any JSONException discards everything and returns null.
     */
    public static List<ListBean> jsonToList(CacheSetting setting, JSONArray jsonArray, String server) {
        Map<String, ListBean> list = new LinkedHashMap<>(jsonArray.length());
        try {
            // 先頭要素は件数情報なので1から読む
            for (int i = 1; i < jsonArray.length(); i++) {
                // 小説情報JSONの取得
                JSONObject objJson = jsonArray.getJSONObject(i);

                ListBean value = new ListBean();
                value.setSerializeStory(true);
                value.setCacheSetting(setting);
                updateListBean(value, objJson, server);
                if (!list.containsKey(value.getNcode())) {
                    list.put(value.getNcode(), value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return new ArrayList<>(list.values());
    }

    /**
     * Unlike jsonToList, a later duplicate ncode replaces the earlier one. A JSONException stops
     * the loop but keeps entries already parsed. Items whose ncode is empty are skipped.
     */
    public static Map<String, JSONObject> jsonToNCodeMap(JSONArray jsonArray) {
        Map<String, JSONObject> map = new HashMap<>();
        try {
            if (jsonArray == null) {
                return map;
            }
            // 先頭要素は件数情報なので1から読む
            for (int i = 1; i < jsonArray.length(); i++) {
                // 小説情報JSONの取得
                JSONObject objJson = jsonArray.getJSONObject(i);
                String ncode = objJson.getString(NarouApiManager.JSON_NAME_NCODE).toLowerCase(Locale.JAPAN);

                if (!TextUtils.isEmpty(ncode)) {
                    map.put(ncode, objJson);
                }
            }
        } catch (JSONException ignore) {
        }
        return map;
    }

    public static IndexPage getIndexPageFromUri(Uri uri) {
        int pos;
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        pos = host.indexOf('.');
        if (pos < 0) {
            return null;
        }
        String server = host.substring(0, pos);
        if (!ApiUtil.isValidServer(server)) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/n")) {
            return null;
        }
        pos = path.indexOf('/', 1);
        // pos is -1 when the path has no slash after the ncode, so the ncode runs to the end of
        // the path.
        String ncode = path.substring(1, -1 == pos ? path.length() : pos);
        if (!ApiUtil.isNcode(ncode)) {
            return null;
        }
        // Only the bare index path, with or without a trailing slash, is accepted.
        if (!(path.endsWith(ncode + "/") || path.endsWith(ncode))) {
            return null;
        }
        String p = uri.getQueryParameter("p");
        int page = 1;
        // A missing, non-numeric or int-overflowing p leaves page at 1.
        if (StringUtil.isDigitOnly(p)) {
            try {
                page = Integer.parseInt(p, 10);
            } catch (NumberFormatException ignored) {
            }
        }
        return new IndexPage(server, ncode, page);
    }

    /**
     * Returns the first match with a valid server and ncode, or null when no match qualifies.
     */
    public static NovelBean getNovelBeanFromUrl(String url) {
        NovelBean novelBean = null;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Matcher matcher = PATTERN_EPISODE_URL.matcher(url);
        while (matcher.find()) {
            String server = matcher.group(1);
            if (!ApiUtil.isValidServer(server)) {
                continue;
            }
            String ncode = matcher.group(3);
            if (!ApiUtil.isNcode(ncode)) {
                continue;
            }
            String s = matcher.group(4);
            if (s == null || s.length() == 0) {
                continue;
            }
            int number = Integer.parseInt(s);
            novelBean = new NovelBean();
            novelBean.setNcode(ncode);
            novelBean.setNumber(number);
            break;
        }
        return novelBean;
    }

    /**
     * The handler returns false, so only the first valid novel URL is used. The result is null
     * when none was found.
     */
    public static ListBean getListBeanFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ListBean novelBean = new ListBean();
        spoilUrl(url, (div, ncode) -> {
            novelBean.setNcode(ncode);
            novelBean.setDiv(div);
            return false;
        });
        return TextUtils.isEmpty(novelBean.getNcode()) ? null : novelBean;
    }

    /**
     * The handler returns true, so every match is collected. A repeated ncode keeps its first
     * position, but the later bean replaces the value. A URL with no match gives an empty map.
     */
    public static LinkedHashMap<String, ListBean> getListBeansFromUrl(String url) {
        LinkedHashMap<String, ListBean> map = new LinkedHashMap<>();
        spoilUrl(url, (div, ncode) -> {
            map.put(ncode, new ListBean(ncode, div));
            return true;
        });
        return map;
    }

    /**
     * A match with an invalid server is skipped without calling the handler, and scanning
     * continues. div comes from getTempDiv, not from the novel's genre.
     */
    public static void spoilUrl(String url, ItemSpoiledHandler handler) {
        Matcher matcher = PATTERN_NOVEL_URL.matcher(url);
        boolean next = true;
        while (next && matcher.find()) {
            String server = matcher.group(1);
            String ncode = matcher.group(3);
            if (!ApiUtil.isValidServer(server)) {
                continue;
            }
            String div = ApiUtil.getTempDiv(server);
            next = handler.onSpoiled(div, ncode);
        }
    }

    /**
     * Short novels have a single page, so chapterNo is ignored. Otherwise the number is appended
     * straight to getUrl(), with no separator added here.
     */
    public static String getChapterUrl(ListBean bean, int chapterNo) {
        return bean.isShort() ? bean.getUrl() : bean.getUrl() + chapterNo;
    }

    /**
     * Return true to keep scanning the URL for more matches, or false to stop after this one.
     */
    public interface ItemSpoiledHandler {
        boolean onSpoiled(String div, String ncode);
    }

}
