/*
 * Downloads chapter HTML pages, turns each into a Cache of plain-text sections, stores it as
 * optionally gzip-compressed JSON, and later reads cached text back and rewrites each line for the
 * viewer. html2Cache cuts the page into sections with regexes and normalizes image links and ruby
 * markup. ruby() then converts the stored bar-and-bracket notation into viewer delimiters or plain
 * brackets. Every step records progress codes, errors and the image names it finds in a
 * caller-supplied CacheState. File operations on a cache entry run inside Lock.lock keyed by its
 * CacheFile, and the cache root directory is computed once and memoized.
 */
package com.ralvevo.naroureader.utils;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.interfaces.Interrupter;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.cache.Cache;
import com.ralvevo.naroureader.utils.cache.CacheFile;
import com.ralvevo.naroureader.utils.cache.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;

public class CacheManager {

    public static final String EXT_TXT = ".txt";
    public static final String EXT_SUB = ".ifs";
    public static final String EXT_IMG = ".jpg";
    /**
     * getCache decides whether to wrap its reader in a GZIPInputStream only by checking whether
     * the file name ends with this suffix.
     */
    public static final String EXT_GZ = ".gz";

    private static final String TAG = "CacheManager";
    /**
     * A single character of hiragana, katakana or one of two extra code points; the patterns below
     * use it as a building block.
     */
    private static final String KANA = "[\\p{InHiragana}\\p{InKatakana}\u2026\u30fb]";
    /**
     * Three groups: 1 to 10 kana, one optional space character, then up to 10 more kana. A reading
     * may therefore hold two parts split by one space, and callers refer to these parts by group
     * number.
     */
    private static final String RE_KANA = "([\\p{InHiragana}\\p{InKatakana}\u2026\u30fb]{1,10})([ \u3000]?)([\\p{InHiragana}\\p{InKatakana}\u2026\u30fb]{0,10})";
    /**
     * One group holding 1 to 10 ideographs or ASCII or full-width Latin letters; it is used as the
     * base text of ruby that has no leading bar.
     */
    private static final String RE_KANJI = "([\\p{InCJKUnifiedIdeographs}a-zA-Z\uff41-\uff5a\uff21-\uff3a]{1,10})";
    /**
     * Explicit ruby: a bar of either width, a base of 1 to 10 characters with no bar, bracket or
     * tab, then a reading of 1 to 10 characters in the bracket pair. Group 1 is the base and group
     * 2 the reading.
     */
    private static final String RE_RUBY1 = "[|\uff5c]([^|\uff5c\u300a\u300b\\t]{1,10})\u300a([^|\uff5c\\t]{1,10}?)\u300b";
    /**
     * Bar-led ruby whose reading must be kana, accepting round brackets of either width as well as
     * the other bracket pair; group 1 is the base and group 2 the reading.
     */
    private static final String RE_RUBY2 = "[|\uff5c]([^|\uff5c()\uff08\uff09\\t]{1,10})[\u300a(\uff08](" + KANA + "{1,10}[ \u3000]?" + KANA + "{0,10})[\u300b)\uff09]";
    private static final String RE_KANA_S = KANA + "{1,10}[ \u3000]?" + KANA + "{0,10}";
    /**
     * Ruby with no bar: a base run, or two runs split by one space, directly followed by a
     * bracketed kana reading. Groups are 1 whole base, 2 single run, 3 and 5 the two runs, 4 their
     * space, 6 whole reading, and 7 and 9 the reading parts with 8 their space. ruby() picks
     * replacements by these numbers.
     */
    private static final String RE_RUBY3 = "(" + RE_KANJI + "|" + RE_KANJI + "([ \u3000])" + RE_KANJI + ")[(\uff08\u300a](" + RE_KANA + ")[)\uff09\u300b]";
    private static final String RE_IMAGE_CODE = "[0-9]+?";
    private static final String RE_IMAGE_I_CODE = "i" + RE_IMAGE_CODE;
    /**
     * A bar directly before a bracketed text. Group 1 is the opening bracket, group 2 the content
     * (groups 3 to 5 sit inside it) and group 6 the closing bracket; replacing with $1$2$6 drops
     * only the bar.
     */
    private static final String RE_NO_RUBY = "[|\uff5c]([\u300a(\uff08])([^|\uff5c\\t]{1,10}|" + RE_KANA + ")([\u300b)\uff09])";
    /**
     * Matches the intermediate viewer form that ruby() builds, a tab, the base, then
     * <r>(reading)</r>, so the form is rewritten before HTML tags are stripped.
     */
    private static final String RE_RUBY_V = "\\t(.+?)<r>\\((.+?)\\)</r>";
    /**
     * Matches the escaped image tag written by html2CacheMake; group 1 is the i-prefixed code and
     * group 2 the host number.
     */
    private static final String RE_IMAGE = "&lt;(" + RE_IMAGE_I_CODE + ")\\|(" + RE_IMAGE_CODE + ")&gt;";
    private static final String RE_SP = "[^|\uff5c\\t]{1,10}";
    private static final String RE_H2C_RUBY = "<ruby><rb>(.+?)</rb><rp>.+?</rp><rt>(.+?)</rt><rp>.+?</rp></ruby>";
    /**
     * A bar directly before bracketed text in page HTML. Replacing with $1|$2 doubles the bar;
     * ruby()'s NoRuby pass later drops only the second one, so the brackets print as text and are
     * not read as ruby.
     */
    private static final String RE_H2C_NO_RUBY = "([|\uff5c])([\u300a(\uff08](" + RE_SP + "|" + RE_KANA + ")[\u300b)\uff09])";
    /**
     * A bar, a base (group 1), then a bracketed reading (group 2). Replacing with $1|$2 puts a bar
     * between base and bracket, so ruby()'s Ruby1 and Ruby2 no longer match and its NoRuby pass
     * removes only that added bar.
     */
    private static final String RE_H2C_NO_RUBY1 = "([|\uff5c][^|\uff5c\u300a\u300b()\uff08\uff09\\t]{1,10})(\u300a(" + RE_SP + ")\u300b|[\u300a(\uff08](" + KANA + "{1,10}[ \u3000]?" + KANA + "{0,10})[\u300b)\uff09])";
    /**
     * The same guard for bar-less ruby: $1|$6 splits the base from its bracketed kana reading, so
     * ruby()'s Ruby3 cannot match. Its NoRuby pass then removes the bar, leaving the brackets as
     * text.
     */
    private static final String RE_H2C_NO_RUBY2 = "(" + RE_KANJI + "|" + RE_KANJI + "([ \u3000])" + RE_KANJI + ")([(\uff08\u300a]" + RE_KANA + "[)\uff09\u300b])";
    /**
     * Each section pattern captures lazily up to the first closing tag. The div patterns also need
     * a newline right after the opening tag.
     */
    private static final String RE_H2C_CHAPTER = "<p class=\"chapter_title\">(.+?)</p>";
    private static final String RE_H2C_SUBTITLE = "<p class=\"novel_subtitle\">(.+?)</p>";
    private static final String RE_H2C_FOREWORD = "<div id=\"novel_p\" class=\"novel_view\">\n([\\s\\S]+?)</div>";
    private static final String RE_H2C_AFTERWORD = "<div id=\"novel_a\" class=\"novel_view\">\n([\\s\\S]+?)</div>";
    private static final String RE_H2C_TEXT = "<div id=\"novel_honbun\" class=\"novel_view\">\n([\\s\\S]+?)</div>";
    /**
     * An anchor whose href points at a numeric subdomain of the image host with an i-code path;
     * group 1 is the number and group 2 the code. Only the opening <a> tag is replaced, and the
     * tag-stripping pass removes the rest.
     */
    private static final String RE_H2C_IMAGE_MITEMIN = "<a href=\"\\w*:?//([0-9]+?)\\.mitemin\\.net/(" + RE_IMAGE_I_CODE + ")/\".*?>";
    /**
     * Used by convertUrlToCache; group 1 is the host number and group 2 the i-code.
     */
    private static final String RE_URL_IMAGE_MITEMIN = "https://([0-9]+?)\\.mitemin\\.net/userpageimage/[a-z]+?/icode/(" + RE_IMAGE_I_CODE + ")/";
    /**
     * Written into cached text in HTML-escaped form, for example "&lt;i456|123&gt;". RE_IMAGE
     * matches this form in ruby(), before HTML is unescaped there.
     */
    private static final String TAG_IMAGE_MITEMIN = "&lt;$2|$1&gt;";
    /**
     * Format arguments: 1 the host number, 2 the i-code, 3 a size segment taken from
     * URL_IMAGE_MITEMIN_SIZE.
     */
    private static final String URL_IMAGE_MITEMIN = "https://%1$s.mitemin.net/userpageimage/%3$s/icode/%2$s/";


    /**
     * Each Pattern is compiled once, when the nested class is first used, and is shared by every
     * later call.
     */
    public static class RegexPatterns {
        private static final Pattern Ruby1 = Pattern.compile(RE_RUBY1);
        private static final Pattern Ruby2 = Pattern.compile(RE_RUBY2);
        private static final Pattern Ruby3 = Pattern.compile(RE_RUBY3);
        private static final Pattern NoRuby = Pattern.compile(RE_NO_RUBY);
        private static final Pattern Image = Pattern.compile(RE_IMAGE);
        private static final Pattern RubyV = Pattern.compile(RE_RUBY_V);
        private static final Pattern ImageUrl = Pattern.compile(RE_URL_IMAGE_MITEMIN);
        private static final Pattern HtmlTag = Pattern.compile(StringUtil.RE_HTML_TAG);
    }
    private static class H2CPatterns {
        private static final Pattern Chapter = Pattern.compile(RE_H2C_CHAPTER);
        private static final Pattern Subtitle = Pattern.compile(RE_H2C_SUBTITLE);
        private static final Pattern Foreword = Pattern.compile(RE_H2C_FOREWORD);
        private static final Pattern Afterword = Pattern.compile(RE_H2C_AFTERWORD);
        private static final Pattern Text = Pattern.compile(RE_H2C_TEXT);
        private static final Pattern Ruby = Pattern.compile(RE_H2C_RUBY);
        private static final Pattern NoRuby = Pattern.compile(RE_H2C_NO_RUBY);
        private static final Pattern NoRuby1 = Pattern.compile(RE_H2C_NO_RUBY1);
        private static final Pattern NoRuby2 = Pattern.compile(RE_H2C_NO_RUBY2);
        private static final Pattern ImageUrl = Pattern.compile(RE_H2C_IMAGE_MITEMIN);
    }

    /**
     * Set on the first getCacheDir() call and never recomputed, so a later change of the root
     * directory setting is not seen.
     */
    private static File sCacheDir;
    /**
     * Indexed by the image size values: MITEMIN_IMAGE_SIZE_DEFAULT 1 selects the middle entry and
     * MITEMIN_IMAGE_SIZE_MAX 2 is the largest valid index. Any other index makes imageUrl throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] URL_IMAGE_MITEMIN_SIZE = {"viewimageicon","viewimagebig","viewimage"};
    public static final int MITEMIN_IMAGE_SIZE_DEFAULT = 1;
    public static final int MITEMIN_IMAGE_SIZE_MAX = 2;

    /**
     * One StringBuffer is reused for every section, and html2CacheMake resets it each time.
     * Sections are processed in page order, so images are added to state.images in that order. The
     * main text is the only required section; without it a ParseException carrying the page title
     * is thrown, and downloadCache and loadCache turn that into a failure code.
     */
    private static Cache html2Cache(String html, CacheState state) throws ParseException {
        StringBuffer sb = new StringBuffer();
        String chapter = null;
        String foreword = null;
        String subtitle = null;
        String text = null;
        String afterword = null;
        Matcher m1 = H2CPatterns.Chapter.matcher(html);
        if (m1.find()) {
            chapter = html2CacheMake(sb, m1.group(1), state);
        }
        m1 = H2CPatterns.Foreword.matcher(html);
        if (m1.find()) {
            foreword = html2CacheMake(sb, m1.group(1), state);
        }
        m1 = H2CPatterns.Subtitle.matcher(html);
        if (m1.find()) {
            subtitle = html2CacheMake(sb, m1.group(1), state);
        }
        m1 = H2CPatterns.Text.matcher(html);
        if (m1.find()) {
            text = html2CacheMake(sb, m1.group(1), state);
        } else {
            String title = CommonUtil.titleFromHTML(html);
            throw new ParseException("no main text: title[" + title + "]", 0);
        }
        m1 = H2CPatterns.Afterword.matcher(html);
        if (m1.find()) {
            afterword = html2CacheMake(sb, m1.group(1), state);
        }
        return new Cache(chapter, foreword, subtitle, text, afterword);
    }

    /**
     * Clears the shared buffer before loading it and returns a String copy, so the next section's
     * reuse of the buffer cannot change an earlier result.
     */
    private static String html2CacheMake(StringBuffer sb, String html, CacheState state) {
        if (html == null) {
            return null;
        }
        sb.setLength(0);
        sb.append(html);
        html2CacheMake(sb, state);
        return sb.toString();
    }

    /**
     * Each pass matches against a snapshot of the buffer, then clears it and rebuilds it with
     * appendReplacement and appendTail. The order matters: the literal-bracket guards run before
     * the HTML ruby elements become bar notation, so only real ruby elements survive as ruby in
     * the cache.
     */
    private static void html2CacheMake(StringBuffer sb, CacheState state) {
        Matcher m = H2CPatterns.ImageUrl.matcher(sb.toString());
        sb.setLength(0);
        // Each image link becomes the escaped tag and is recorded once as "code:number", for
        // example "i456:123"; a repeated image keeps its first position.
        while (m.find()) {
            if (2 == m.groupCount()) {
                m.appendReplacement(sb, TAG_IMAGE_MITEMIN);
                String filename = m.group(2) + ":" + m.group(1);
                if (!state.images.contains(filename)) {
                    state.images.add(filename);
                }
            }
        }
        m.appendTail(sb);

        m = H2CPatterns.NoRuby.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (6 == m.groupCount()) {
                m.appendReplacement(sb, "$1|$2");
            }
        }
        m.appendTail(sb);
        m = H2CPatterns.NoRuby1.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (4 == m.groupCount()) {
                m.appendReplacement(sb, "$1|$2");
            }
        }
        m.appendTail(sb);
        m = H2CPatterns.NoRuby2.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (9 == m.groupCount()) {
                m.appendReplacement(sb, "$1|$6");
            }
        }
        m.appendTail(sb);
        // Converts full ruby elements into a bar, base and bracketed reading. This runs after the
        // guard passes, so the added bars cannot affect these results.
        m = H2CPatterns.Ruby.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (2 == m.groupCount()) {
                m.appendReplacement(sb, "|$1\u300a$2\u300b");
            }
        }
        m.appendTail(sb);
        // Any leftover <ruby> tag that lacks the full rb, rp, rt, rp form becomes a bar before
        // every tag is removed. For example, <ruby>X<rt>Y</rt></ruby> ends as |XY.
        m = RegexPatterns.HtmlTag.matcher(sb.toString().replace("<ruby>", "|"));
        sb.setLength(0);
        while (m.find()) {
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
    }

    /**
     * Writes the JSON with the platform default charset. try-with-resources closes the stream, and
     * for gzip that writes the trailer before downloadCache measures the file. On failure the
     * partial file is left in place, and the caller deletes it.
     */
    private static void saveCache(File cacheFile, Cache cache, boolean zip, CacheState state) {
        state.set('S','S');
        try (OutputStream os = zip ? new GZIPOutputStream(new FileOutputStream(cacheFile)) : new FileOutputStream(cacheFile)) {
            os.write(cache.toJson().getBytes());
            state.set('S','T');
        } catch (IOException | JSONException e) {
            state.set('S','F');
            state.error = e;
            state.lastAccessFile = cacheFile;
        }
    }

    /**
     * Reports failure for null, zero-length or unreadable files, each with its own sub-code. A
     * file that does not exist has length 0, so it falls into the zero-length case.
     */
    public static boolean findCache(File cacheFile, CacheState state) {
        state.set('F','S');
        if (cacheFile == null) {
            state.set('F','F','1');
        } else if (0 == cacheFile.length()) {
            state.set('F','F','2');
        } else if (!cacheFile.canRead()) {
            state.set('F','F','3');
        } else {
            state.set('F','T');
            return true;
        }
        return false;
    }

    /**
     * Returns null both on failure and when a usable file already exists. In the second case
     * getTextState and saveTextState are both set true, so callers must tell the two apart by
     * those flags. The over-18 cookie is set before the request for API types that need it.
     */
    static Cache downloadCache(CacheFile cacheFile, ListBean listBean, HttpGet httpGet, CacheState state) {
        if (findCache(cacheFile.getFileExists(), state)) {
            state.getTextState = true;
            state.saveTextState = true;
            return null;
        }
        Cache cache = null;
        state.set('D','S');
        File newFile = cacheFile.newFile();
        try {
            String url = NarouApiManager.getChapterUrl(listBean, cacheFile.number);
            if (ApiUtil.isNovel18ByApiType(listBean.getApiType())) {
                httpGet.setCookieString("over18=yes;");
            }
            try {
                if (!httpGet.isCancelled()) {
                    state.lastAccessUrl = url;
                    String html = httpGet.get(url);
                    // A 404 fails with errorStatus '3'. A body of 100 bytes or less, counted by
                    // the HttpGet, fails without being parsed.
                    if (404 == httpGet.lastStatusCode) {
                        state.errorStatus = '3';
                        state.set('D','F','C');
                    } else if (100 < httpGet.getReceivedSize()) {
                        state.getTextState = true;
                        cache = html2Cache(html, state);
                        state.set('D','T');
                    } else {
                        state.set('D','F','5');
                    }
                } else {
                    state.errorStatus = '1';
                    state.set('D','F','E');
                }
            } catch (ParseException e) {
                state.getTextState = false;
                state.set('D','F','6');
                state.error = e;
                CommonUtil.log(CacheManager.class, "html parse error: " + url, e);
            } catch (UnknownHostException | SocketException | SocketTimeoutException | SSLException e) {
                state.getTextState = false;
                state.set('D','F','A');
                state.error = e;
            } catch (IOException e) {
                state.getTextState = false;
                state.set('D','F','B');
                state.error = e;
            }
            // The file is written only for a Cache that reports itself loaded. findCache then
            // checks the written file, and its result decides whether the file is kept.
            if ((cache != null) && (cache.isLoaded())) {
                saveCache(newFile, cache, cacheFile.isCompressed, state);
                state.saveTextState = findCache(newFile, state);
            }
        } catch (InterruptedException e) {
            state.errorStatus = '2';
            state.set('D','F','D');
            state.error = e;
        }
        // The delete depends on state.saveTextState at this point. That flag is set here only by
        // the existing-file check or the post-save check, so when no save happens its value on
        // entry decides.
        if (! state.saveTextState) {
            newFile.delete();
        }
        return cache;
    }

    /**
     * 小説本文を読み込む
     * @param listBean 小説リスト
     * @param chapter 話数
     * @param httpGet HTTPアクセス
     * @param state HTTP処理状態
     * @return null=error
     */
    public static Cache loadCache(ListBean listBean, int chapter, HttpGet httpGet, CacheState state) {
        // Same download and parse steps as downloadCache, but nothing is written to disk and a
        // null result always means failure. An unknown host is also marked with errorStatus '9'.
        Cache cache = null;
        state.set('D','S');
        try {
            String url = NarouApiManager.getChapterUrl(listBean, chapter);
            if (ApiUtil.isNovel18ByApiType(listBean.getApiType())) {
                httpGet.setCookieString("over18=yes;");
            }
            try {
                if (!httpGet.isCancelled()) {
                    state.lastAccessUrl = url;
                    String html = httpGet.get(url);
                    if (404 == httpGet.lastStatusCode) {
                        state.errorStatus = '3';
                        state.set('D','F','C');
                    } else if (100 < httpGet.getReceivedSize()) {
                        state.getTextState = true;
                        cache = html2Cache(html, state);
                        state.set('D','T');
                    } else {
                        state.set('D','F','5');
                    }
                } else {
                    state.errorStatus = '1';
                    state.set('D','F','E');
                }
            } catch (ParseException e) {
                state.getTextState = false;
                state.set('D','F','6');
                state.error = e;
                CommonUtil.log(CacheManager.class, "html parse error: " + url, e);
            } catch (UnknownHostException e) {
                state.getTextState = false;
                state.errorStatus = '9';
                state.set('D','F','A');
                state.error = e;
            } catch (SocketException | SocketTimeoutException | SSLException e) {
                state.getTextState = false;
                state.set('D','F','A');
                state.error = e;
            } catch (IOException e) {
                state.getTextState = false;
                state.set('D','F','B');
                state.error = e;
            }
        } catch (InterruptedException e) {
            state.errorStatus = '2';
            state.set('D','F','D');
            state.error = e;
        }
        return cache;
    }

    /**
     * For example, host number "123", code "i456" and size 1 give a URL with host 123, the middle
     * size segment and icode i456.
     */
    public static String imageUrl(String fileName, String code, int isize) {
        return String.format(URL_IMAGE_MITEMIN, fileName, code, URL_IMAGE_MITEMIN_SIZE[isize]);
    }

    /**
     * 画像をダウンロードしキャッシュに保存する
     * @param cacheFile 保存先キャッシュファイル名
     * @param url ダウンロードする画像のURL
     * @param httpGet 呼び出し元で用意したダウンロード用HttpGet
     * @param noCache 既存ファイルを確認せずキャッシュを使わずに取得するか否か
     * @param onlyIfCached キャッシュのみから取得するか否か
     * @return true=成功
     */
    public static boolean downloadImage(CacheFile cacheFile, String url, HttpGet httpGet, boolean noCache, boolean onlyIfCached) {
        // Unless noCache is set, a non-empty current or old image file counts as success and
        // nothing is downloaded. Zero-length files found on the way are deleted by
        // checkFileExists. The image directory is created only in this branch.
        return Lock.lock(cacheFile, () -> {
            File saveFile = cacheFile.getPhysicalImageFile();
            if (!noCache) {
                if (checkFileExists(saveFile)) {
                    return true;
                }
                if (checkFileExists(cacheFile.getOldImageFile())) {
                    return true;
                }
                File imageDir = cacheFile.imageDir();
                if (!imageDir.exists() && !imageDir.mkdirs()) {
                    return false;
                }
            }
            boolean result = false;
            // The download goes to a "tmp"-prefixed file in the same directory and is renamed only
            // when non-empty, so a partial download never appears under the final name.
            File tempFile = new File(saveFile.getParent(), "tmp" + saveFile.getName());
            try {
                // noCache takes priority over onlyIfCached; with neither set, the default strategy
                // is used.
                httpGet.save(tempFile, url,
                        (noCache ? HttpGet.CacheStrategy.NoCache
                                : onlyIfCached ? HttpGet.CacheStrategy.OnlyIfCached
                                : HttpGet.CacheStrategy.None));
                if (0 < tempFile.length()) {
                    if (tempFile.renameTo(saveFile)) {
                        result = cacheFile.ensureSubstituteImage(cacheFile.getSubstituteImageFile());
                    }
                }
            } catch (IOException | InterruptedException e) {
                // 失敗時はfalseを返す
            }
            return result;
        });
    }

    /**
     * Has a side effect: a file that exists but is empty is deleted and treated as missing.
     */
    private static boolean checkFileExists(File f) {
        boolean result = f.exists();
        long len = f.length();
        if (result && 0 == len) {
            f.delete();
            result = false;
        }
        return result;
    }


    /**
     * Uses find, so the image URL may sit inside longer text. For host number 123 and code i456,
     * init gets seriesId, no, "i456" and "123".
     */
    public static boolean convertUrlToCache(CacheFile cacheFile, String url, String seriesId, int no) {
        Matcher m = RegexPatterns.ImageUrl.matcher(url);
        if (m.find() && (2 == m.groupCount())) {
            cacheFile.init(seriesId, no, m.group(2), m.group(1));
            return true;
        }
        return false;
    }

    /**
     * キャッシュディレクトリを取得
     * @param seriesId 小説ID
     * @return キャッシュディレクトリ
     */
    public static File getCacheDir(String seriesId) {
        return new File(getCacheDir(), seriesId);
    }

    public static File getCacheDir() {
        if (sCacheDir == null) {
            sCacheDir = new File(GS.gs().getRootDir(), RootModule.getContext().getString(R.string.directory_name_cache));
        }
        return sCacheDir;
    }

    /**
     * キャッシュを削除する
     * @param seriesId 小説ID
     * @param checker 停止チェッカーインタフェース
     * @return 成否
     */
    public static boolean deleteCache(String seriesId, Interrupter checker) throws InterruptedException {
        // まず外部プロセスで一括削除する
        File cacheDir = getCacheDir(seriesId);
        if (deleteCacheUseRuntime(cacheDir, checker))
            return true;
        // だめな場合はファイル毎削除する
        boolean result = true;
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return true;
        }
        // One CacheFile is reused for all entries; tryParse fills it from each file name, and
        // try-with-resources releases it at the end.
        try (CacheFile cacheFile = CacheFile.obtain()) {
            for (File file: files) {
                checker.checkInterrupted();
                if (CacheFile.tryParse(file.getName(), cacheFile)) {
                    result &= Lock.lock(cacheFile, cacheFile::delete);
                } else {
                    file.delete();
                }
            }
        }
        if (result) {
            if (! cacheDir.delete()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * キャッシュディレクトリを削除する (外部プロセスを使う)
     * @param cacheDir 削除するキャッシュディレクトリ
     * @param checker 停止チェッカーインタフェース
     * @return 成否
     */
    private static boolean deleteCacheUseRuntime(File cacheDir, Interrupter checker) throws InterruptedException {
        // Success is judged only by whether the directory still exists afterwards. A null or
        // absent directory returns true, so the caller skips the per-file fallback.
        if ((cacheDir != null) && cacheDir.exists()) {
            ProcessUtil.remove(cacheDir.getAbsolutePath(), checker);
            return ! cacheDir.exists();
        }
        return true;
    }

    /**
     * ファイルを一つ削除する
     * @param cacheFile 削除するファイル
     * @return 成否
     */
    public static boolean deleteCache(CacheFile cacheFile) {
        return Lock.lock(cacheFile, cacheFile::delete);
    }

    /**
     * Writes a header first: number, dash and chapter, then a blank line. For example, no 3 and
     * chapter 12 give "3-12" followed by two newlines, then the chapter title line if present.
     * Lines are joined with newlines and there is no trailing one. A first line holding an XML
     * declaration returns false, and getCache then discards the text and deletes the file. Images
     * always use size index 1.
     */
    private static boolean loadCache(StringBuilder sb, BufferedReader br, int chapter, int no, String chapterTitle, CacheState state) throws IOException {
        sb.append(no);
        sb.append('-');
        sb.append(chapter);
        sb.append("\n");
        sb.append("\n");
        if (chapterTitle != null) {
            sb.append(chapterTitle);
            sb.append("\n");
        }
        boolean result = true;
        boolean firstLine = true;
        boolean viewerUseRuby = GS.gs().isViewerUseRuby();
        String line;
        while ((line = br.readLine()) != null) {
            if (firstLine) {
                if (line.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
                    return false;
                }
                firstLine = false;
            } else {
                sb.append("\n");
            }
            line = ruby(line, viewerUseRuby, 1/*imageSize*/, state);
            sb.append(line);
        }
        return result;
    }


    private static String ruby(final String aSrc, boolean viewerUseRuby, int imageSize, CacheState state) {
	    // Source tabs become spaces first, because a tab marks the start of a ruby base in the
	    // intermediate form and must come only from these passes.
	    StringBuffer sb = new StringBuffer(aSrc.replace('\t', ' '));
        Matcher m;

        m = RegexPatterns.Ruby1.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (2 == m.groupCount()) {
                // With ruby off, a bar, base ABC and bracketed reading xyz becomes ABC|(xyz). The
                // NoRuby pass then removes the bar, giving ABC(xyz).
                if (viewerUseRuby) {
                    m.appendReplacement(sb, "\t$1<r>($2)</r>");
                } else {
                    m.appendReplacement(sb, "$1|($2)");
                }
            }
        }
        m.appendTail(sb);

        m = RegexPatterns.Ruby2.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (2 == m.groupCount()) {
                if (viewerUseRuby) {
                    m.appendReplacement(sb, "\t$1<r>($2)</r>");
                } else {
                    m.appendReplacement(sb, "$1|($2)");
                }
            }
        }
        m.appendTail(sb);
        m = RegexPatterns.Ruby3.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (9 == m.groupCount()) {
                if (viewerUseRuby) {
                    // Three cases: a single base run becomes one ruby; for a two-run base whose
                    // reading has no second part, the first run and the space stay plain and the
                    // whole reading goes on the second run; otherwise each run gets its own
                    // reading part.
                    if (! isEmpty(m, 2)) {
                        m.appendReplacement(sb, "\t$2<r>($6)</r>");
                    } else if (isEmpty(m, 9)) {
                        m.appendReplacement(sb, "$3$4\t$5<r>($6)</r>");
                    } else {
                        m.appendReplacement(sb, "\t$3<r>($7)</r>\u3000\t$5<r>($9)</r>");
                    }
                } else {
                    m.appendReplacement(sb, "$1|($6)");
                }
            }
        }
        m.appendTail(sb);
        m = RegexPatterns.NoRuby.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (6 == m.groupCount()) {
                m.appendReplacement(sb, "$1$2$6");
            }
        }
        m.appendTail(sb);

        // Must run before the tag-stripping pass, which would otherwise remove the <r> markers.
        // The base and reading end up between backspace and carriage-return delimiters.
        m = RegexPatterns.RubyV.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (2 == m.groupCount()) {
                m.appendReplacement(sb, "\b$1\r$2\r");
            }
        }
        m.appendTail(sb);

        m = RegexPatterns.Image.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            if (2 == m.groupCount()) {
                String filename = m.group(1) + ":" + m.group(2);
                if (!state.images.contains(filename)) {
                    state.images.add(filename);
                }
                // "&lt;i456|123&gt;" becomes a URL with host number 123 and icode i456, wrapped in
                // form feeds. The image is recorded as "i456:123".
                String imgUrl = "\f" +
                        "https://" + "$2.mitemin.net" +
                        "/userpageimage/" + URL_IMAGE_MITEMIN_SIZE[imageSize] +
                        "/icode/" + "$1" + "/" +
                        "\f";
                m.appendReplacement(sb, imgUrl);
            }
        }
        m.appendTail(sb);

        // HTML is stripped before unescaping, so escaped text such as "&lt;b&gt;" survives as
        // literal text.
        m = RegexPatterns.HtmlTag.matcher(sb.toString());
        sb.setLength(0);
        while (m.find()) {
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);

        String result = sb.toString();
        // Escaped KBR tags vanish, while escaped PBR tags and one fixed marker string become line
        // breaks. Unescaping runs last, so none of these escaped forms can be re-created as real
        // tags.
        result = result.replace("&lt;KBR&gt;", "");
        result = result.replace("&lt;kbr&gt;", "");
        result = result.replace("&lt;PBR&gt;", "\n");
        result = result.replace("&lt;pbr&gt;", "\n");
        result = result.replace("\u3010\u6539\u30da\u30fc\u30b8\u3011", "\n");
        result = StringUtil.unescapeHtml(result);
	    return result;
    }

    /**
     * True when the group did not take part in the match (start is -1) or matched an empty span.
     */
    private static boolean isEmpty(Matcher m, int idx) {
        int st = m.start(idx);
        int ed = m.end(idx);
        return (st == -1) || (ed == -1) || (st == ed);
    }

    /**
     * 小説をロードします。
     * @param oldCache 既存のキャッシュ (nullの場合は新規作成)
     * @param srcTxtCacheFile 読み込み元txtキャッシュファイル
     * @param chapter 句ID
     * @param loadedTxt 読み込む小説本文のテキストがある場合指定する (外部から渡す場合あり)
     * @return 読み込んだキャッシュ
     */
    public static Cache getCache(Cache oldCache, CacheFile srcTxtCacheFile, int chapter, String loadedTxt, CacheState state, String subtitle, String chapterTitle) {
        state.set('L','S');
        String body;

        // The whole read runs under the entry's lock. Text passed in loadedTxt is read instead of
        // the file, and no file is then deleted on failure. state.exists only accumulates, so it
        // stays true once any call has found a file.
        body = Lock.lock(srcTxtCacheFile, () -> {
            BufferedReader br = null;
            File dstTextCacheFile = null;
            String result = null;
            try {
                if (loadedTxt != null) {
                    br = new BufferedReader(new StringReader(loadedTxt), 65536);
                    dstTextCacheFile = null;
                } else {
                    dstTextCacheFile = srcTxtCacheFile.getFileExists();
                    state.exists |= (dstTextCacheFile != null);
                    if ((dstTextCacheFile == null) || (! dstTextCacheFile.exists())) {
                        state.set('L','F','1');
                        return null;
                    }
                    br = dstTextCacheFile.getName().endsWith(CacheManager.EXT_GZ) ?
                            new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(dstTextCacheFile))), 65536) :
                            new BufferedReader(new FileReader(dstTextCacheFile), 65536);
                }
                StringBuilder sb = new StringBuilder();
                // A false result means the stored text began with an XML declaration, so the cache
                // file is deleted and body stays null.
                if (loadCache(sb, br, chapter, srcTxtCacheFile.number, chapterTitle, state)) {
                    result = sb.toString();
                    state.set('L','T');
                } else {
                    state.set('L','F','4');
                    if (dstTextCacheFile != null) {
                        try {
                            dstTextCacheFile.delete();
                        } catch (Exception e) {
                            // 削除失敗は無視する
                        }
                    }
                }
            } catch (IOException e) {
                state.set('L','F','B');
                state.error = e;
                state.lastAccessFile = dstTextCacheFile;
            } finally {
                CommonUtil.close(br);
            }
            return result;
        });
        // body is null after any failure, but a Cache is still returned, either from oldCache or
        // built new.
        if (oldCache != null) {
            return oldCache.formattedResource(body);
        }
        return new Cache(subtitle, chapterTitle, body);
    }
}
