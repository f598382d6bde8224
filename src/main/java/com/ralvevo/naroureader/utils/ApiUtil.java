/*
 * Holds the constants and static helpers for the Narou novel API and the syosetu.com web pages. It
 * builds API request URLs from an API type and a limit, and page URLs from a server name and an
 * ncode. It converts between the div code, the API type and the server name, validates and numbers
 * ncodes, and normalises http links. The `Genre` tables map numeric genre codes to display labels.
 */
package com.ralvevo.naroureader.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import java.net.URL;
import java.util.Locale;

/**
 * <p>
 * なろうAPIに関するUtil
 * </p>
 */
public class ApiUtil {

    /**
     * Format arguments are the API type, a prefix inserted before the `g` field, and the result
     * limit.
     */
    private static final String API_URL_BASE = "https://api.syosetu.com/%s/api/?out=json&of=n-t-w-u-%sg-s-gl-nu-nt-e-k-ga-a&lim=%d";
    private static final String SERVER_OVER18 = "novel18";

    /**
     * なろう APIタイプ：なろう
     */
    public static final String API_NOVEL = "novelapi";

    /**
     * なろう APIタイプ：ノクターン、ムーンライト、ミッドナイト
     */
    public static final String API_NOVEL18 = "novel18api";

    public static final String DIV_YOMOU = "0";
    public static final String DIV_NOCTURNE = "1";
    public static final String DIV_MOONLIGHT = "2";
    public static final String DIV_MIDNIGHT = "3";

    public static final String END_FLG_ON = "0";
    public static final String END_FLG_OFF = "1";

    public static final String NOVEL_TYPE_RENSAI = "1";
    public static final String NOVEL_TYPE_TANPEN = "2";

    public static final String LOCK_FLG_OFF = "0";
    public static final String LOCK_FLG_ON_MANUAL = "1";
    public static final String LOCK_FLG_ON_AUTO = "2";
    public static final String LOCK_FLG_NO_SEARCH_RESULT = "3";
    public static final String LOCK_FLG_NEED_AGE_AUTH = "4";
    public static final String LOCK_FLG_DELETED = "5";

    public static final String DEL_FLG_NONE = "0";
    public static final String DEL_FLG_TRIAL = "1";
    public static final String DEL_FLG_EXCLUDED = "2";

    public static final String STATUS_FLG_NONE = "0";
    public static final String STATUS_FLG_NEW = "1";
    public static final String STATUS_FLG_MOD = "2";
    public static final String STATUS_FLG_NOTIFIED_LOCKED = "3";
    public static final String STATUS_FLG_NOTIFIED_NO_SEARCH_RESULT = "4";
    public static final String STATUS_FLG_NOTIFIED_NEED_AGE_AUTH = "5";
    public static final String STATUS_FLG_LOCKED = "6";
    public static final String STATUS_FLG_NO_SEARCH_RESULT = "7";
    public static final String STATUS_FLG_NEED_AGE_AUTH = "8";
    public static final String STATUS_FLG_DELETED = "9";
    /**
     * After "9", the status codes continue with "a", so each status stays a single character.
     */
    public static final String STATUS_FLG_NOTIFIED_DELETED = "a";

    /**
     * しおり位置（読了状態）を表す既読率。
     */
    public static final int SHIORI_END_READ = 100;

    /**
     * Each of these four values holds a single distinct bit.
     */
    public static final int CACHE_USE_DEFAULT = 8;
    public static final int CACHE_AUTO_GET = 1;
    public static final int CACHE_AUTO_DELETE = 2;
    public static final int CACHE_AUTO_COMPLETE = 4;

    public static final String RE_N_CODE = "n\\d{4}[a-z]+";
    public static final String API_URL_NCODE = "&ncode=";

    public static final int API_DEFAULT_LIMIT = 300;

    public static final int API_MAX_OFFSET = 2000;

    /**
     * 1ページ辺りの目次項目数。
     */
    public static final int INDEX_PAGE_ITEM_COUNT = 100;

    /**
     * 作品情報へのURL。
     */
    public static final String URL_INFO = "https://%1$s.syosetu.com/novelview/infotop/ncode/%2$s/";
    /**
     * レビューへのURL。
     */
    public static final String URL_REVIEW = "https://%1$s.syosetu.com/novelreview/list/ncode/%2$s/";

    public static final String URL_NCODE = "https://%s.syosetu.com/%s/";
    public static final String URL_USER_PAGE = "https://%1$smypage.syosetu.com/%2$s/";

    public static final String URL_INDEX = "https://%s.syosetu.com/%s/?p=%d";

    /**
     * 年齢認証が必要な場合のリダイレクト先URLのパス。
     */
    public static final String AGE_AUTH = "/redirect/ageauth/";

    static final String RE_URL_NAROU_NOVEL = "//(ncode|novel18|novel18|novel18)\\.syosetu\\.com/(novelview/infotop/ncode/)?(n\\d{4}[a-z]+)";
    static final String RE_URL_NAROU_EPISODE = "//(ncode|novel18|novel18|novel18)\\.syosetu\\.com/(novelview/infotop/ncode/)?(n\\d{4}[a-z]+)/([0-9]+)";
    public static final String SERVER_YOMOU = "ncode";
    public static final String SERVER_YOMOU_D = "novelcom";
    public static final String SERVER_NOCTURNE = "novel18";
    public static final String SERVER_NOCTURNE_D = "novelcom18";
    public static final String SERVER_MOONLIGHT = "novel18";
    public static final String SERVER_MOONLIGHT_D = "novelcom18";
    public static final String SERVER_MIDNIGHT = "novel18";

    /**
     * 作品情報へのURLを構築する。
     *
     * @param ncode   作品のncode
     * @param apiType なろうのAPIタイプ
     * @return 指定された作品情報のURL
     */
    public static String infoUrl(String ncode, String apiType) {
        String server = isNovel18ByApiType(apiType) ? SERVER_MOONLIGHT : SERVER_YOMOU;
        return String.format(URL_INFO, server, ncode);
    }

    public static boolean isNovel18ByDiv(String div) {
        // Only the exact string "0" counts as general; any other value, including null, counts as
        // 18.
        return !"0".equals(div);
    }

    public static boolean isNovel18ByApiType(String apiType) {
        // Any API type other than "novelapi", including null, counts as 18.
        return !API_NOVEL.equals(apiType);
    }

    public static String getApiType(String div) {
        return DIV_YOMOU.equals(div) ? API_NOVEL : API_NOVEL18;
    }

    public static String mapDiv(String div) {
        // Collapses the four div values to two: "0" stays "0", and any other value becomes "1".
        return ApiUtil.isNovel18ByDiv(div) ? "1" : "0";
    }

    public static String getDiv(String apiType, int div) {
        // Only "novelapi" counts as general here; `type` is then mapped by the boolean overload
        // below.
        return getDiv(!API_NOVEL.equals(apiType), div);
    }

    static boolean isValidServer(String server) {
        // Accepts exactly "ncode" or "novel18", because the three 18 server constants share one
        // value.
        return SERVER_YOMOU.equals(server)
                || SERVER_MOONLIGHT.equals(server)
                || SERVER_NOCTURNE.equals(server)
                || SERVER_MIDNIGHT.equals(server);
    }

    /**
     * 仮のdiv（≒apiType）を取得する。
     *
     * @param server サーバ種別を示す文字列
     * @return サーバ種別に対応した仮のdiv
     */
    static String getTempDiv(String server) {
        // Returns null for any server name that is not one of the constants, such as the
        // "novelcom" variants.
        if (SERVER_YOMOU.equals(server)) {
            return DIV_YOMOU;
        } else if (SERVER_MOONLIGHT.equals(server)) {
            return DIV_MOONLIGHT;
        } else if (SERVER_MIDNIGHT.equals(server)) {
            return DIV_MIDNIGHT;
        } else if (SERVER_NOCTURNE.equals(server)) {
            return DIV_NOCTURNE;
        }
        return null;
    }

    /**
     * APIのベースURLを取得する。
     *
     * @return 指定されたAPIタイプと取得件数のAPIのURL
     */
    static String getApiBaseString(String apiType, int limit) {
        Object[] args;
        if (API_NOVEL18.equals(apiType)) {
            // Only "novel18api" gets the "n" prefix, so its output field list reads
            // "...-u-ng-s-..." in place of "...-u-g-s-...".
            args = new Object[]{apiType, "n", limit};
        } else {
            args = new Object[]{apiType, "", limit};
        }
        // With the JAPAN locale the limit is formatted as plain ASCII digits, for example
        // "lim=300".
        return String.format(Locale.JAPAN, API_URL_BASE, args);
    }

    public static String getApiString(String apiType, String query) {
        // `query` is appended as is, so it must start with "&", as `API_URL_NCODE` does.
        return getApiBaseString(apiType, API_DEFAULT_LIMIT) + query;
    }

    /**
     * 指定された文字列がnコードである場合、trueを返す。
     *
     * @param s nコード
     * @return nコードである場合、true
     */
    public static boolean isNcode(String s) {
        // Checks the whole string, so any trailing character that is not a letter makes it fail.
        return s != null && isStartsWithNcode(s, s.length());
    }

    /**
     * 指定された文字列の指定された範囲までがnコードである場合、trueを返す。
     *
     * @param s          nコード
     * @param checkRange nコードか否か判定する範囲
     * @return nコードである場合、true
     */
    public static boolean isStartsWithNcode(String s, int checkRange) {
        if (TextUtils.isEmpty(s))
            return false;
        final int size = checkRange;
        // Six characters are the minimum, "n", four digits and at least one letter, so "n1234" is
        // rejected.
        if (size < 6)
            return false;
        final String ncode = s.toLowerCase();
        char c = ncode.charAt(0);
        if ('n' != c && 'N' != c)
            return false;
        if (!Character.isDigit(ncode.charAt(1)))
            return false;
        if (!Character.isDigit(ncode.charAt(2)))
            return false;
        if (!Character.isDigit(ncode.charAt(3)))
            return false;
        if (!Character.isDigit(ncode.charAt(4)))
            return false;
        // Every position from index 5 up to `checkRange` must be an ASCII letter: "n1234ab" with a
        // range of 7 passes, and "n12345a" fails at index 4.
        for (int i = 5; i < size; i++) {
            c = ncode.charAt(i);
            if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))
                continue;
            return false;
        }
        return true;
    }

    /**
     * nコードをint値に変換する。
     *
     * @param ncode nコード
     * @return 変換したint値
     */
    public static int ncodeToInt(String ncode) {
        final String ncd = ncode.toLowerCase();
        int dig = 0;
        int alpha = 0;
        // Starts at index 1 to skip the leading "n". Digits build a decimal number, and letters
        // build a base-26 number with a=0.
        for (int i = 1; i < ncd.length(); ++i) {
            int c = ncd.charAt(i);
            if (Character.isDigit((char) c)) {
                dig *= 10;
                dig += Character.digit(c, 10);
            } else {
                alpha *= 26;
                alpha += c - 'a';
            }
        }
        // Example: for "n1234ab", dig is 1234, and alpha is 0*26+1 = 1, so the result is 1234 +
        // 1*9999 = 11233.
        return dig + alpha * 9999;
    }

    /**
     * サポートするURLへの変換を試みる。
     *
     * @param url http/httpsのURL
     * @return httpsのURLの場合、url。syosetu.comのホストの場合、https表記に変換したurl。
     * それ以外の場合、null。
     */
    public static String getSupportedUrl(String url) {
        if (TextUtils.isEmpty(url))
            return null;

        Uri uri = Uri.parse(url);
        // Any https URL is returned unchanged whatever its host; only the non-https branch checks
        // the host.
        if ("https".equals(uri.getScheme())) {
            return url;
        }

        final String host = uri.getHost();
        if (host == null || !host.endsWith(".syosetu.com")) {
            return null;
        }

        // Only the scheme is replaced; the host, path, query and fragment are kept.
        Uri b = uri.buildUpon().scheme("https").build();
        return b.toString();
    }

    /**
     * URLが年齢認証を一度も行っていないことを前提にリダイレクトされる先のURLの場合、trueを返す。
     *
     * @param url 判定対象のURL
     * @return 年齢認証を行っていないことを前提にリダイレクトされる先のURLの場合、true
     */
    public static boolean isNeedAgeAuth(URL url) {
        // Compares the whole path exactly, so any extra path segment or a trailing variation makes
        // it false.
        return url != null && AGE_AUTH.equals(url.getPath());
    }

    public static String getDiv(boolean isNovel18, int type) {
        // type: 1=男性向け, 2=女性向け, 3=BL, 4=大人向け
        if (!isNovel18)
            return DIV_YOMOU;
        else if (1 == type)
            return DIV_NOCTURNE;
        else if (2 == type || 3 == type)
            return DIV_MOONLIGHT;
        else if (4 == type)
            return DIV_MIDNIGHT;
        // A `type` outside 1 to 4 for an 18 work, such as 0, falls back to the general div "0".
        return DIV_YOMOU;
    }

    static public class Genre {
        /**
         * Genre codes map to labels in the form "sub-genre〔category〕", and code 0 is the
         * placeholder for an unfetched genre.
         */
        public static SparseArray<String> NormalGenre = new SparseArray<String>() {
            {
                put(0, "未取得");
                put(101, "異世界〔恋愛〕");
                put(102, "現実世界〔恋愛〕");
                put(201, "ハイファンタジー〔ファンタジー〕");
                put(202, "ローファンタジー〔ファンタジー〕");
                put(301, "純文学〔文芸〕");
                put(302, "ヒューマンドラマ〔文芸〕");
                put(303, "歴史〔文芸〕");
                put(304, "推理〔文芸〕");
                put(305, "ホラー〔文芸〕");
                put(306, "アクション〔文芸〕");
                put(307, "コメディー〔文芸〕");
                put(401, "VRゲーム〔SF〕");
                put(402, "宇宙〔SF〕");
                put(403, "空想科学〔SF〕");
                put(404, "パニック〔SF〕");
                put(9901, "童話〔その他〕");
                put(9902, "詩〔その他〕");
                put(9903, "エッセイ〔その他〕");
                put(9904, "リプレイ〔その他〕");
                put(9999, "その他〔その他〕");
                put(9801, "ノンジャンル〔ノンジャンル〕");
            }
        };
        /**
         * Genre codes for the 18 sites; codes 1 to 4 match the `type` values handled by `getDiv`.
         */
        public static final SparseArray<String> NocGenre = new SparseArray<String>() {
            {
                put(0, "未取得");
                put(1, "男性向け");
                put(2, "女性向け");
                put(3, "BL");
                put(4, "大人向け");
            }
        };

    }

}
