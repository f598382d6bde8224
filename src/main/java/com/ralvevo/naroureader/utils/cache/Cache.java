/*
 * Holds the text parts of one chapter and the flags that decide which parts are joined into
 * display text. build() assembles preface, subtitle, body and afterword in that order. toJson and
 * fromJson round-trip only the five text fields and leave formattedResource and the two flags out.
 * isFormatted and isLoaded report whether formattedResource or body holds text.
 */
package com.ralvevo.naroureader.utils.cache;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Cache implements Serializable {
    private String chapter;
    private String formattedResource;
    private String subtitle;
    private String body;
    private String preface;
    private String afterword;
    /**
     * Both flags start false, so build() omits preface and afterword until setCondition turns them
     * on; fromJson also leaves them false.
     */
    private boolean withPreface;
    private boolean withAfterword;

    public Cache() {
    }

    /**
     * The parameter order here is chapter, preface, subtitle, body, afterword, unlike the
     * three-argument constructor, which starts with subtitle.
     */
    public Cache(String chapter, String preface, String subtitle, String body, String afterword) {
        this.subtitle = subtitle;
        this.chapter = chapter;
        this.body = body;
        this.preface = preface;
        this.afterword = afterword;
    }

    public Cache(String subtitle, String chapter, String formattedResource) {
        this.subtitle = subtitle;
        this.chapter = chapter;
        this.formattedResource = formattedResource;
    }

    public void setCondition(boolean withPreface, boolean withAfterword) {
        this.withPreface = withPreface;
        this.withAfterword = withAfterword;
    }

    public String chapter() {
        return this.chapter;
    }

    public String subtitle() {
        return this.subtitle;
    }

    public String body() {
        return this.body;
    }

    public String preface() {
        return this.preface;
    }

    public String afterword() {
        return this.afterword;
    }

    public boolean isFormatted() {
        return !TextUtils.isEmpty(formattedResource);
    }

    /**
     * A preface or afterword is skipped when it is empty or its flag is off, and a non-empty
     * subtitle is followed by a blank line.
     */
    public String build() {
        StringBuilder bld = new StringBuilder();
        if (!TextUtils.isEmpty(preface) && withPreface) {
            bld.append(preface);
            bld.append("********************************************");
            bld.append("\n");
        }
        if (!TextUtils.isEmpty(subtitle)) {
            bld.append(subtitle);
            bld.append("\n");
            bld.append("\n");
        }

        bld.append(body);
        if (!TextUtils.isEmpty(afterword) && withAfterword) {
            bld.append("************************************************");
            bld.append("\n");
            bld.append(afterword);
        }

        // Removes at most one trailing newline: a body ending "x\n\n" with no afterword becomes
        // "x\n" before conversion.
        int count = bld.length();
        if (bld.length() > 0)
            if (count - 1 == bld.lastIndexOf("\n")) {
                bld.setLength(count - 1);
            }
        // Line endings become CRLF only after trimming, so the trim check above sees plain "\n".
        return bld.toString().replace("\n", "\r\n");
    }

    public String toJson() throws JSONException {
        // put with a null value stores no key, and fromJson's optString turns a missing key into
        // an empty string, so null fields come back as "".
        JSONObject json = new JSONObject();
        json.put("chapter", chapter);
        json.put("subtitle", subtitle);
        json.put("preface", preface);
        json.put("body", body);
        json.put("afterword", afterword);
        return json.toString();
    }

    public static Cache fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Cache cache = new Cache();
        cache.chapter = jsonObject.optString("chapter");
        cache.subtitle = jsonObject.optString("subtitle");
        cache.preface = jsonObject.optString("preface");
        cache.body = jsonObject.optString("body");
        cache.afterword = jsonObject.optString("afterword");
        return cache;
    }

    public Cache formattedResource(String formattedResource) {
        this.formattedResource = formattedResource;
        return this;
    }

    public String formattedResource() {
        return formattedResource;
    }

    public boolean isLoaded() {
        return !TextUtils.isEmpty(this.body);
    }
}
