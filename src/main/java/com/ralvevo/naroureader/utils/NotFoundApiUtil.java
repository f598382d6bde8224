/*
 * Talks to a novels HTTP API: ensureUserID fetches and stores a user id, fromApi downloads novel
 * records for lists of ncodes, and push uploads records built with append. Each request goes
 * through initClient, which sends a token from remote config and the request id stored from an
 * earlier response. After each novels call, saveArguments requires a new, non-empty request id in
 * the response and stores it, so each novels call sends the id left by the one before. The static
 * accessors read single fields of the returned JSON objects.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.settings.GS;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotFoundApiUtil {

    private static final String TAG = "NotFoundApiUtil";

    public static final String HEADER_TOKEN = "token";
    public static final String HEADER_REQUEST_ID = "x-request-id";

    private static final String JSON_KEY_N_CODE = "ncode";
    private static final String JSON_KEY_SITE = "site";
    private static final String JSON_KEY_STATE = "state";
    private static final String JSON_KEY_MODIFIED_AT = "modifiedAt";
    private static final String JSON_KEY_UPDATED_AT = "updatedAt";

    private static final String STATE_DELETED = "1";
    private static final String STATE_NORMAL = "0";

    private static String sApiNovelsUrl;

    private static String apiNovelsUrl() {
        if (sApiNovelsUrl == null)
            sApiNovelsUrl = RootModule.getContext().getString(R.string.url_not_found_api_novels);
        return sApiNovelsUrl;
    }

    /**
     * Fetches the user id with a GET and stores the trimmed body through GS and in Crashlytics. An
     * empty body, an IOException or an interrupt returns false and stores nothing; this path never
     * calls saveArguments, so the stored request id stays as it was.
     */
    public static boolean ensureUserID(Context context){

        final String uri = context.getString(R.string.url_not_found_api_users);
        final HttpGet httpGet = initClient(new HttpGet(false));
        String userID = null;
        try {
            String userJson = httpGet.get(uri);
            if (userJson == null || userJson.length() <= 0) {
                userID = null;
            } else {
                userID = userJson.trim();
            }
        } catch (IOException e) {
            CommonUtil.log(TAG, "failed to get user id", e);
        } catch (InterruptedException ignore) {
        }

        if (userID == null || userID.length() == 0)
            return false;

        GS.gs(context).setUserID(userID);
        FirebaseCrashlytics.getInstance().setUserId(userID);

        return true;
    }

    /**
     * Prepares a reused client for one request: it is reset with the user agent, then given the
     * token header from remote config and the x-request-id header carrying the id saved by the
     * last saveArguments.
     */
    private static HttpGet initClient(HttpGet httpGet) {
        final String apiKey = RemoteConfigUtil.getString(R.string.config_api_key);
        httpGet.reset(CommonUtil.userAgent());
        return httpGet.addHeader(HEADER_TOKEN, apiKey)
                .addHeader(HEADER_REQUEST_ID, GS.gs().getApiNotFoundID());
    }

    /**
     * Accepts the response's x-request-id only when it is non-empty and differs from the stored
     * one; e.g. with "a" stored, receiving "b" stores "b", while a repeated "a" or a missing
     * header throws IOException and keeps "a".
     */
    private static void saveArguments(HttpGet httpGet) throws IOException {
        final String newApiID = httpGet.getResponseHeader(HEADER_REQUEST_ID);
        final GS gs = GS.gs();
        final String oldApiID = gs.getApiNotFoundID();
        if (newApiID == null || newApiID.length() <= 0 || StringUtil.equals(oldApiID, newApiID)){
            throw new IOException("invalidate id: new[" + newApiID
                    + "] old[" + oldApiID
                    + "] protocol[" + httpGet.lastProtocol + "]");
        }

        gs.setApiNotFoundID(newApiID);
    }

    /**
     * Splits the codes into batches of at most 300 and merges the results keyed by ncode; 650
     * codes give requests for indexes 0–299, 300–599 and 600–649. An empty list still makes one
     * request without an ncode parameter so that a fresh request id is saved, then returns an
     * empty map.
     */
    static Map<String, JSONObject> fromApi(HttpGet httpGet, List<String> ncodes) throws IOException, InterruptedException, JSONException {

        if (ncodes.isEmpty()) {
            //Pass vacant array for supplying API id.
            fromApi(httpGet, new String[0]);
            return Collections.emptyMap();
        }

        Map<String, JSONObject> apiJsons = new HashMap<>(ncodes.size());
        int head = 0;
        final int size = ncodes.size();
        String[] ncodeArray = new String[size];
        ncodes.toArray(ncodeArray);

        while (head < size) {
            int tail = Math.min(head + 300, size);
            String[] sublist = Arrays.copyOfRange(ncodeArray, head, tail);
            JSONArray apiJson = fromApi(httpGet, sublist);
            apiJsons.putAll(novelsMap(apiJson));
            head += sublist.length;
        }

        return apiJsons;
    }

    /**
     * Joins the codes with hyphens, e.g. {"n1","n2"} gives ncode=n1-n2. A failed response throws
     * before saveArguments, so the stored id is untouched; the id is saved before the body is
     * parsed, so a malformed body still advances it.
     */
    private static JSONArray fromApi(HttpGet httpGet, String[] ncodes) throws IOException, InterruptedException, JSONException {

        Uri.Builder builder = Uri.parse(apiNovelsUrl()).buildUpon();

        if (ncodes.length > 0)
            builder.appendQueryParameter("ncode", TextUtils.join("-", ncodes));

        final Uri uri = builder.build();

        String body = initClient(httpGet).get(uri.toString());

        if (!httpGet.isSuccessful())
            throw new IOException("api access failed");

        saveArguments(httpGet);

        JSONArray json = new JSONArray(body);

        return json;
    }

    /**
     * Posts the whole array as one body and returns the response text; unlike fromApi it does not
     * check isSuccessful, only that a new request id came back.
     */
    static String push(HttpGet httpGet, JSONArray json) throws IOException, InterruptedException {
        String jsonText = json.toString();
        String textAccepted = initClient(httpGet).post(apiNovelsUrl(), jsonText);
        saveArguments(httpGet);
        return textAccepted;
    }

    /**
     * Keys each element by its ncode; an element without one throws JSONException, and a repeated
     * ncode keeps the later element.
     */
    static Map<String, JSONObject> novelsMap(JSONArray json) throws JSONException {
        final Map<String, JSONObject> result = new HashMap<>(json.length());
        for (int index = 0; index < json.length(); index += 1) {
            JSONObject novelJson = json.getJSONObject(index);
            result.put(ncode(novelJson), novelJson);
        }
        return result;
    }

    static String ncode(JSONObject novel) throws JSONException {
        return novel.getString(JSON_KEY_N_CODE);
    }

    static String site(JSONObject novel) throws JSONException {
        return novel.getString(JSON_KEY_SITE);
    }

    static String state(JSONObject novel) throws JSONException {
        return novel.getString(JSON_KEY_STATE);
    }

    static String updatedAt(JSONObject novel) throws JSONException {
        return novel.getString(JSON_KEY_UPDATED_AT);
    }

    static String modifiedAt(JSONObject novel) throws JSONException {
        return novel.getString(JSON_KEY_MODIFIED_AT);
    }

    static boolean isDeleted(JSONObject novel) throws JSONException {
        return STATE_DELETED.equals(state(novel));
    }

    /**
     * Adds one record for push: site comes from getDiv, state is "1" when deleted and "0"
     * otherwise, and updatedAt is chosen between the revision update time and the update time
     * through CommonUtil.nvl.
     */
    static void append(JSONArray json, ListBean list) throws JSONException {
        JSONObject element = new JSONObject();
        element.put(JSON_KEY_N_CODE, list.getNcode());
        element.put(JSON_KEY_SITE, list.getDiv());
        element.put(JSON_KEY_STATE, list.isDeleted() ? STATE_DELETED : STATE_NORMAL);
        element.put(JSON_KEY_UPDATED_AT, CommonUtil.nvl(list.getRevisionUpdateDatetime(), list.getUpdateDatetime()));
        json.put(element);
    }

}
