/*
 * Holds one novel-search query and handles both its storage as search history and its conversion
 * into an API request URL. The history is kept as one JSON array string through GS.gs(): loads()
 * parses that array into conditions, and the update methods merge a condition into a list, reorder
 * the list, trim it and write it back. toApiString builds the request URL from the same query
 * fields, and apiType decides which genre and user-ID parameter names are used. Equality covers
 * only the query fields, and that is how update finds an existing history entry to replace.
 */
package com.ralvevo.naroureader.utils;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.settings.GS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCondition implements Serializable {

    // keys for saving/loading
    public static final String KEY = "KEY_NAROU_API_SEARCH_MANAGER";
    /**
     * History-only JSON keys: toJson writes these bookkeeping fields, and toApiString never sends
     * them.
     */
    private static final String KEY_LAST_USED_AT = "KEY_LAST_USED_AT";
    private static final String KEY_PRIORITY = "KEY_PRIORITY";
    private static final String KEY_PINNED = "KEY_PINNED";
    /**
     * apiType is stored under this JSON key, but it reaches the API only through
     * ApiUtil.getApiBaseString, never as a query parameter.
     */
    private static final String KEY_API_TYPE = "apiType";
    /**
     * Each QUERY_ name is used twice: as the JSON key in the stored history and, in toApiString,
     * as the URL parameter name.
     */
    private static final String QUERY_WORDS = "word";
    private static final String QUERY_NOT_WORDS = "notword";
    private static final String QUERY_SCOPE_TITLE = "title";
    private static final String QUERY_SCOPE_STORY = "ex";
    private static final String QUERY_SCOPE_KEYWORD = "keyword";
    private static final String QUERY_SCOPE_WRITER = "wname";
    private static final String QUERY_NOVEL_TYPE = "type"; // 全部の場合は指定無し
    private static final String QUERY_GENRE = "genre";
    private static final String QUERY_NOC_GENRE = "nocgenre";
    private static final String QUERY_NOT_GENRE = "notgenre";
    private static final String QUERY_NOT_NOC_GENRE = "notnocgenre";
    private static final String QUERY_SORT_ORDER = "order";
    private static final String QUERY_USER_ID = "userid";
    private static final String QUERY_NOC_USER_ID = "xid";
    private static final String QUERY_OFFSET = "st";
    private static final String TAG = "SearchCondition";
    /**
     * Caps only the unpinned entries that internalUpdate saves; pinned entries are not counted.
     */
    private static final int HISTORY_SIZE = 20;

    /**
     * Default page size; toApiString also falls back to it whenever limit is zero or negative.
     */
    public static final int LIMIT = 100;

    /**
     * Distinct bit values, so several search targets can be OR-ed into one int.
     */
    public static final int SEARCH_TARGET_TITLE = 1;
    public static final int SEARCH_TARGET_WRITER = 1<<1;
    public static final int SEARCH_TARGET_STORY = 1<<2;
    public static final int SEARCH_TARGET_KEYWORD = 1<<3;

    public static final String SORT_ORDER_N_CODE_DESC = "ncodedesc";

    public String words;
    public String notWords;

    public boolean scopeTitle;
    public boolean scopeStory;
    public boolean scopeKeyword;
    public boolean scopeWriter;

    public String apiType; // 全年齢・R18, 成年向け別
    public String novelType; // 全部の場合は指定無し
    /**
     * Neither limit nor userIDs is written by toJson, so a condition rebuilt by deserialize has
     * limit == LIMIT and userIDs == null.
     */
    public int limit = LIMIT;

    public List<Integer> genres;
    public List<Integer> notGenres;
    public String sortOrder;
    public List<String> userIDs;

    /**
     * Epoch milliseconds set by update(list, condition); the history sort uses it to put unpinned
     * entries newest first.
     */
    private long lastUpdatedAt;
    /**
     * Meaningful only while pinned; internalUpdate renumbers pinned entries 0, 1, 2 and so on in
     * their sorted order.
     */
    public int priority;
    public boolean pinned;

    @Nullable
    public static SearchCondition from(String json) {
        // Returns null for null input or malformed JSON, and also when a required key is missing,
        // because deserialize then throws JSONException.
        if (json == null) return null;
        try {
            return SearchCondition.deserialize(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    public static SearchCondition deserialize(JSONObject obj) throws JSONException {
        // String keys may be absent (a null value is not written) and read back as null. Every
        // other key read here is required. A missing one throws JSONException, and loads() then
        // drops the whole history.
        final String words = obj.optString(QUERY_WORDS, null);
        final String notWords = obj.optString(QUERY_NOT_WORDS, null);
        final boolean scopeTitle = obj.getBoolean(QUERY_SCOPE_TITLE);
        final boolean scopeStory = obj.getBoolean(QUERY_SCOPE_STORY);
        final boolean scopeKeyword = obj.getBoolean(QUERY_SCOPE_KEYWORD);
        final boolean scopeWriter = obj.getBoolean(QUERY_SCOPE_WRITER);
        final String apiType = obj.optString(KEY_API_TYPE, null);
        final String novelType = obj.optString(QUERY_NOVEL_TYPE, null);
        final String sortOrder = obj.optString(QUERY_SORT_ORDER, null);

        final JSONArray genreArr = obj.getJSONArray(QUERY_GENRE);
        final List<Integer> genres = new ArrayList<>(genreArr.length());
        for (int i = 0; i < genreArr.length(); i++) {
            genres.add(genreArr.getInt(i));
        }
        final JSONArray notGenreArr = obj.getJSONArray(QUERY_NOT_GENRE);
        final List<Integer> notGenres = new ArrayList<>(notGenreArr.length());
        for (int i = 0; i < notGenreArr.length(); i++) {
            notGenres.add(notGenreArr.getInt(i));
        }

        final SearchCondition condition = new SearchCondition();
        condition.words = words;
        condition.notWords = notWords;
        condition.scopeTitle = scopeTitle;
        condition.scopeStory = scopeStory;
        condition.scopeKeyword = scopeKeyword;
        condition.scopeWriter = scopeWriter;
        condition.apiType = apiType;
        condition.novelType = novelType;
        condition.genres = genres;
        condition.notGenres = notGenres;
        condition.sortOrder = sortOrder;
        // lastUpdatedAt is private, so only this class can restore it; it has no setter.
        condition.lastUpdatedAt = obj.getLong(KEY_LAST_USED_AT);
        condition.pinned = obj.getBoolean(KEY_PINNED);
        // Priority is read only for pinned entries, so an unpinned entry keeps 0, which matches
        // internalUpdate numbering only pinned ones.
        if (condition.pinned) {
            condition.priority = obj.getInt(KEY_PRIORITY);
        }

        return condition;
    }

    @Override
    public boolean equals(Object o) {
        // Only query fields are compared; userIDs, limit, timestamp, pinned and priority are
        // ignored, so re-running a search matches its existing history entry whatever its pin
        // state.
        if (!(o instanceof SearchCondition)) return false;
        final SearchCondition a = (SearchCondition) o;
        // A null genre list and an empty one count as equal: null vs [] is equal, but [1] vs [] is
        // not.
        return CommonUtil.equals(words, a.words) &&
                CommonUtil.equals(notWords, a.notWords) &&
                scopeTitle == a.scopeTitle &&
                scopeStory == a.scopeStory &&
                scopeKeyword == a.scopeKeyword &&
                scopeWriter == a.scopeWriter &&
                CommonUtil.equals(apiType, a.apiType) &&
                CommonUtil.equals(novelType, a.novelType) &&
                (CommonUtil.isNullOrEmpty(genres) && CommonUtil.isNullOrEmpty(a.genres) || CommonUtil.equals(genres, a.genres)) &&
                (CommonUtil.isNullOrEmpty(notGenres) && CommonUtil.isNullOrEmpty(a.notGenres) || CommonUtil.equals(notGenres, a.notGenres)) &&
                CommonUtil.equals(sortOrder, a.sortOrder)
                ;
    }

    @Override
    public String toString() {
        try {
            // Produces the full history form, including timestamp, priority and pinned; returns ""
            // only if building the JSON throws.
            return toJson().toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Adds the history-only fields on top of the query fields; deserialize reads exactly this
     * layout back.
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject obj = toBaseJson();
        obj.put(KEY_LAST_USED_AT, lastUpdatedAt);
        obj.put(KEY_PRIORITY, priority);
        obj.put(KEY_PINNED, pinned);
        return obj;
    }

    @NonNull
    private JSONObject toBaseJson() throws JSONException {
        final JSONObject obj = new JSONObject();
        obj.put(QUERY_WORDS, words);
        obj.put(QUERY_NOT_WORDS, notWords);
        obj.put(QUERY_SCOPE_TITLE, scopeTitle);
        obj.put(QUERY_SCOPE_STORY, scopeStory);
        obj.put(QUERY_SCOPE_KEYWORD, scopeKeyword);
        obj.put(QUERY_SCOPE_WRITER, scopeWriter);
        obj.put(KEY_API_TYPE, apiType);
        obj.put(QUERY_NOVEL_TYPE, novelType);
        // Null genre lists are written as [], so deserialize's required getJSONArray always finds
        // the key.
        obj.put(QUERY_GENRE, new JSONArray(genres != null ? genres : Collections.emptyList()));
        obj.put(QUERY_NOT_GENRE, new JSONArray(notGenres != null ? notGenres : Collections.emptyList()));
        obj.put(QUERY_SORT_ORDER, sortOrder);
        return obj;
    }

    public String toApiString(final int offset) {
        // A limit of zero or less falls back to LIMIT, so the page size sent is never zero or
        // negative.
        final Uri.Builder builder =
            Uri.parse(ApiUtil.getApiBaseString(apiType, limit <= 0 ? LIMIT : limit))
                .buildUpon();
        // The offset is always appended, even when it is 0.
        builder.appendQueryParameter(QUERY_OFFSET, String.valueOf(offset));
        // Empty strings are treated like null and add no parameter.
        if (words != null && words.length() > 0) {
            builder.appendQueryParameter(QUERY_WORDS, words);
        }
        if (notWords != null && notWords.length() > 0) {
            builder.appendQueryParameter(QUERY_NOT_WORDS, notWords);
        }
        // A scope flag is sent as "1" only when it is set; a false flag adds nothing rather than
        // "0".
        if (scopeKeyword) builder.appendQueryParameter(QUERY_SCOPE_KEYWORD, "1");
        if (scopeStory) builder.appendQueryParameter(QUERY_SCOPE_STORY, "1");
        if (scopeTitle) builder.appendQueryParameter(QUERY_SCOPE_TITLE, "1");
        if (scopeWriter) builder.appendQueryParameter(QUERY_SCOPE_WRITER, "1");
        setGenreQuery(builder);
        setNotGenreQuery(builder);

        if (novelType != null && novelType.length() > 0) {
            builder.appendQueryParameter(QUERY_NOVEL_TYPE, novelType);
        }
        if (sortOrder != null && sortOrder.length() > 0) {
            builder.appendQueryParameter(QUERY_SORT_ORDER, sortOrder);
        }
        // R18 API types take xid instead of userid, just as the genre setters switch to the noc
        // keys.
        setUserIDQuery(builder, ApiUtil.isNovel18ByApiType(apiType) ? QUERY_NOC_USER_ID : QUERY_USER_ID, userIDs);
        return builder.build().toString();
    }

    private void setUserIDQuery(final Uri.Builder builder, final String key, final List<String> ids) {
        if (ids == null || ids.size() == 0) return;
        // Joins the non-empty ids with "-" and strips the leading dash: ["a", "", "b"] builds
        // "-a-b" and sends "a-b". If every id is null or empty, no parameter is added.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            final String id = ids.get(i);
            if (id != null && id.length() > 0) {
                sb.append("-").append(id);
            }
        }
        if (sb.length() > 0) {
            builder.appendQueryParameter(key, sb.substring(1));
        }
    }

    private void setGenreQuery(final Uri.Builder builder, final String key, final List<Integer> genre) {
        if (genre == null || genre.size() == 0) return;
        // Genre 0 is skipped: [101, 0, 102] sends "101-102", and [0] adds no parameter at all.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < genre.size(); i++) {
            final int g = genre.get(i);
            if (g != 0) {
                sb.append("-").append(g);
            }
        }
        if (sb.length() > 0) {
            builder.appendQueryParameter(key, sb.substring(1));
        }
    }

    private void setGenreQuery(final Uri.Builder builder) {
        setGenreQuery(builder, ApiUtil.isNovel18ByApiType(apiType) ? QUERY_NOC_GENRE : QUERY_GENRE, genres);
    }

    private void setNotGenreQuery(final Uri.Builder builder) {
        setGenreQuery(builder, ApiUtil.isNovel18ByApiType(apiType) ? QUERY_NOT_NOC_GENRE : QUERY_NOT_GENRE, notGenres);
    }

    public static void update(List<SearchCondition> list) {
        // A list that is not an ArrayList is copied first; in that case the caller's list stays
        // unsorted and only the copy is sorted and saved.
        if (!(list instanceof ArrayList)) list = new ArrayList<>(list);
        internalUpdate(list);
    }

    public static void update(final SearchCondition condition) {
        // loads() may return an immutable empty list, so it is copied before the condition can be
        // added.
        update(new ArrayList<>(loads()), condition);
    }

    public static void update(@NonNull final List<SearchCondition> list, final @NonNull SearchCondition condition) {
        // The timestamp is set before indexOf, but equals ignores it, so it does not affect the
        // lookup.
        condition.lastUpdatedAt = DateUtil.jstInstance().getTimeInMillis();
        final int index = list.indexOf(condition);
        if (index < 0) {
            list.add(condition);
        } else {
            final SearchCondition old = list.get(index);
            // A matching entry keeps its old pin state and priority, so re-running a pinned search
            // does not unpin it; the query fields and the timestamp come from the new condition.
            condition.pinned = old.pinned;
            condition.priority = old.priority;
            list.set(index, condition);
        }
        internalUpdate(list);
    }

    private static void internalUpdate(@NonNull final List<SearchCondition> list) {
        try {
            // Sorts pinned entries first by ascending priority, then unpinned entries newest
            // first.
            Collections.sort(list, (o1, o2) -> {
                // 1 番目のほうが大きい（後ろへ）
                // -1 2 番目のほうが大きい（後ろへ）
                // 0 同じ
                if (o1.pinned && o2.pinned) return o1.priority - o2.priority;
                if (o1.pinned) return -1;
                if (o2.pinned) return 1;
                return o1.lastUpdatedAt < o2.lastUpdatedAt ? 1 : -1;
            });
            JSONArray array = new JSONArray();
            int count = 0, priority = 0;
            // Pinned entries sort to the front, so all of them are written before the first
            // unpinned one is counted; the loop then stops after 20 unpinned entries and drops the
            // older ones. With 3 pinned and 25 unpinned entries, 23 are saved and the pinned ones
            // get priorities 0 to 2.
            for (int i = 0; i < list.size() && count < HISTORY_SIZE; i++) {
                final SearchCondition c = list.get(i);
                if (c.pinned) {
                    c.priority = priority++;
                } else {
                    count++;
                }
                array.put(c.toJson());
            }
            // Replaces the whole stored history; if a JSONException is thrown first, nothing is
            // saved.
            GS.gs().setSearchHistory(array.toString());
        } catch (JSONException e) {
            // should not happen
        }
    }

    @NonNull
    public static List<SearchCondition> loads() {
        final String history = GS.gs().getSearchHistory();
        // A missing or empty history gives an immutable empty list, which callers must copy before
        // adding to it.
        if (history == null || history.length() == 0) return Collections.emptyList();
        List<SearchCondition> list;
        try {
            JSONArray array = new JSONArray(history);
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(deserialize(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A single unreadable entry discards the whole history, not just that entry.
            return Collections.emptyList();
        }
        return list;
    }

}
