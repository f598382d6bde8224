/*
 * Keeps cookies in the WebView CookieManager and shares that store with OkHttp, so web pages and
 * HTTP requests see one set of cookies. The jar returned by cookieJar reads and writes the same
 * per-URL store that WebViews use. Cookies for the viewer host are also persisted through GS.gs():
 * saveCookie copies the store's string out, and initCookieManager turns on cookie acceptance and
 * then, through loadCookie, writes that saved string back when the store has none for the host.
 * clear empties the store, flushes it and drops the persisted copy. Every access goes through
 * CookieManagerDelegate, which turns an unavailable CookieManager into a no-op.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.settings.GS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieUtil {

    private static final String TAG = "CookieUtil";
    private static final String KEY_COOKIE_REPORT_UID = "ru";

    /**
     * Restores only into an empty store, so cookies already present for the host are never
     * overwritten by the older saved copy. The saved string is split on ';' and each piece is set
     * as its own cookie, so "a=1; b=2" becomes two calls, one with "a=1" and one with " b=2".
     */
    private static void loadCookie(Context context) {
        String domain = context.getString(R.string.viewer_cookie_host);
        String cookies = CookieManagerDelegate.getCookie(domain);
        if (!TextUtils.isEmpty(cookies)) return;
        String cookie = GS.gs().getCookie();
        if (TextUtils.isEmpty(cookie)) return;
        String[] ss = cookie.split(";");
        for (String s : ss) {
            CookieManagerDelegate.setCookie(domain, s);
        }
    }

    /**
     * Sets a cookie named by KEY_COOKIE_REPORT_UID that carries the user ID, such as ru=<id>, on
     * the help contact URL. A null context does nothing.
     */
    public static void setupUserID(Context context) {
        if (context == null) return;
        String userId = GS.gs(context).getUserID();
        CookieManagerDelegate.setCookie(context.getString(R.string.url_help_contact), KEY_COOKIE_REPORT_UID + "=" + userId);
    }

    /**
     * Persists the store's current cookie string for the viewer host. An empty or missing string
     * leaves the saved copy unchanged, so only clear wipes it.
     */
    public static void saveCookie(Context context) {
        if (context == null) return;
        String domain = context.getString(R.string.viewer_cookie_host);
        String valueString = CookieManagerDelegate.getCookie(domain);
        if (TextUtils.isEmpty(valueString)) return;
        GS.gs().setCookie(valueString);
    }

    public static void initCookieManager() {
        setCookieManager();
    }

    /**
     * Enables cookie acceptance first and then restores the saved cookies, using the application
     * context from RootModule.
     */
    private static void setCookieManager() {
        CookieManagerDelegate.setAcceptCookie();
        loadCookie(RootModule.getContext());
    }

    public static String getCookie(String domain) {
        return CookieManagerDelegate.getCookie(domain);
    }

    /**
     * Removes all cookies, flushes the removal to storage, then nulls the persisted copy so a
     * later initCookieManager has nothing to restore.
     */
    public static void clear() {
        CookieManagerDelegate.removeAllCookies();
        CookieManagerDelegate.flush();
        GS.gs().setCookie(null);
    }

    public static CookieJar cookieJar() {
        return new CookieJarImpl();
    }

    private static class CookieManagerDelegate {
        /**
         * Any exception from CookieManager.getInstance yields null. Each delegate method checks
         * for that null and then returns null or does nothing.
         */
        private static CookieManager getInstance() {
            CookieManager cookieManager = null;
            try {
                cookieManager = CookieManager.getInstance();
            } catch (Exception ignore) {
            }
            return cookieManager;
        }

        private static String getCookie(String domain) {
            CookieManager cookieManager = getInstance();
            if (cookieManager == null) {
                return null;
            }
            return cookieManager.getCookie(domain);
        }

        private static void setCookie(String domain, String cookie) {
            CookieManager cookieManager = getInstance();
            if (cookieManager == null) return;
            cookieManager.setCookie(domain, cookie);
        }

        private static void setAcceptCookie() {
            CookieManager cookieManager = getInstance();
            if (cookieManager == null) return;
            cookieManager.setAcceptCookie(true);
        }

        private static void removeAllCookies() {
            CookieManager cookieManager = getInstance();
            if (cookieManager == null) return;
            cookieManager.removeAllCookies(null);
        }

        private static void flush() {
            CookieManager cookieManager = getInstance();
            if (cookieManager == null) return;
            cookieManager.flush();
        }
    }

    private static class CookieJarImpl implements CookieJar {
        @NonNull
        @Override
        public List<Cookie> loadForRequest(@NonNull HttpUrl httpUrl) {
            // The store returns one header-style string for the URL, and a null result means there
            // are no cookies. Each ';'-separated piece is parsed against the URL, and pieces that
            // Cookie.parse rejects are skipped.
            String cookies = CookieManagerDelegate.getCookie(httpUrl.toString());
            if (cookies == null) return Collections.emptyList();
            String[] ss = cookies.split(";");
            ArrayList<Cookie> list = new ArrayList<>(ss.length);
            for (String s : ss) {
                Cookie cookie = Cookie.parse(httpUrl, s);
                if (cookie != null) list.add(cookie);
            }
            return list;
        }

        @Override
        public void saveFromResponse(@NonNull HttpUrl httpUrl, @NonNull List<Cookie> list) {
            for (Cookie cookie : list) {
                CookieManagerDelegate.setCookie(httpUrl.toString(), cookie.toString());
            }
        }
    }
}
