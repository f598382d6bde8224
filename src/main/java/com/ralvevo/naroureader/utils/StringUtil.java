/*
 * Static string helpers: decoding HTML entities, joining with a separator, null-aware comparison
 * and ordering, and a digits-only check.
 */
package com.ralvevo.naroureader.utils;

import android.text.TextUtils;

import java.util.Collection;

public class StringUtil {

    public static final String UTF_8 = "UTF-8";
    public static final String CRLF = "\r\n";
    public static final String LINE_SEPARATOR = "\n";

    public static final String EMPTY = "";
    public static final String SPACE = " ";

    public static String RE_HTML_TAG = "<.*?>";

    public static String unescapeHtml(String source) {
        // Null and "" are returned unchanged.
        if(TextUtils.isEmpty(source)) {
            return source;
        }

        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". replaceAll takes a
        // regex, but none of these patterns has special characters.
        source = source.replaceAll("&apos;", "'")
                       .replaceAll("&quot;", "\"")
                       .replaceAll("&lt;", "<")
                       .replaceAll("&gt;", ">")
                       .replaceAll("&nbsp;", " ")
                       .replaceAll("&amp;", "&");
        return source;
    }

    public static String join(String c, String... s) {
        if (s == null || s.length == 0) return EMPTY;
        StringBuilder sb = new StringBuilder();
        for (String e : s) {
            // Each element is prefixed with the separator, and the first separator is cut off at
            // the end: join(", ", "a", "b") builds ", a, b" and returns "a, b". A null element
            // comes out as "null".
            sb.append(c).append(e);
        }
        return sb.substring(c.length());
    }

    public static String join(String c, Collection<? extends CharSequence> s) {
        if (s.size() == 0) return EMPTY;
        StringBuilder sb = new StringBuilder();
        for (CharSequence e : s) {
            sb.append(c).append(e);
        }
        return sb.substring(c.length());
    }

    public static String[] arrayOf(String... s) {
        return s;
    }

    public static boolean equals(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    public static boolean isAltB(String a, String b) {
        // Null sorts before any string: isAltB(null, "a") is true, isAltB("a", null) is false, and
        // two nulls give false.
        if (a == null && b == null) return false;
        if (a == null) return true;
        if (b == null) return false;
        return a.compareTo(b) < 0;
    }

    static String max(String... s) {
        String res = null;
        for (String v : s) {
            // Keeps the lexicographically greatest value and skips nulls; returns null when there
            // are no arguments or all of them are null.
            if (isAltB(res, v)) res = v;
        }
        return res;
    }

    public static boolean isDigitOnly(String s) {
        if (s == null) return false;
        char[] chars = s.toCharArray();
        // An empty string returns true because the loop never runs; Character.isDigit also accepts
        // non-ASCII digits such as full-width ones.
        for (char c : chars) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

}
