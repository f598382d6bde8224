/*
 * Combines five data sources behind the watch-list contract: the local watch table, the reader
 * service, the local cache of novel info, the Narou API and a key-value store. New posts come from
 * the service and are saved to the watch table. cache() then asks the watch table which entries
 * lack cached info, fetches them from the API in blocks and stores the parsed beans. Timestamps
 * and the migration flag live in the key-value store.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.domain.datasources.KeyValueDataSource;
import com.ralvevo.naroureader.domain.datasources.NarouApiDataSource;
import com.ralvevo.naroureader.domain.datasources.NarouReaderServiceDataSource;
import com.ralvevo.naroureader.domain.datasources.WatchCacheLocalDataSource;
import com.ralvevo.naroureader.domain.datasources.WatchLocalDataSource;
import com.ralvevo.naroureader.nrspb.NewPost;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.BlockIterator;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WatchListRepositoryImpl implements WatchListRepository {
    private final WatchLocalDataSource local;
    private final NarouReaderServiceDataSource nrPB;
    private final WatchCacheLocalDataSource cache;
    private final NarouApiDataSource api;
    private final KeyValueDataSource kv;


    WatchListRepositoryImpl(
            WatchLocalDataSource local,
            NarouReaderServiceDataSource nrPB,
            WatchCacheLocalDataSource cache,
            NarouApiDataSource api,
            KeyValueDataSource kv) {
        this.local = local;
        this.nrPB = nrPB;
        this.cache = cache;
        this.api = api;
        this.kv = kv;
    }

    @Override
    public CacheDataLoader provideLoader(boolean onr18, String rowID) {
        return cache.provideLoader(onr18, rowID);
    }

    @Override
    public int unconfirmedCount() {
        return local.unconfirmedCount();
    }

    @Override
    public String latestCheckedAt() {
        // A missing stored value becomes an empty string, so callers never receive null.
        String v = kv.latestCheckedAt();
        return v == null ? "" : v;
    }

    @Override
    public void latestCheckedAt(String value) {
        kv.latestCheckedAt(value);
    }

    @Override
    public long lastUpdatedAt() {
        return kv.lastUpdatedAt();
    }

    @Override
    public void lastUpdatedAt(long time) {
        kv.lastUpdatedAt(time);
    }

    @Override
    public void setAllNotified() {
        local.setAllNotified();
    }

    @Override
    public Pair newPost(Iterable<String> ncodes, String userID) {
        return nrPB.newPost(ncodes, userID);
    }

    @Override
    public void newPost(List<NewPost> posts) {
        local.put(posts);
    }

    @Override
    public void delete(String ncode) {
        // The same ncode is passed to deleteBefore on the watch table first and then on the cache.
        local.deleteBefore(ncode);
        cache.deleteBefore(ncode);
    }

    @Override
    public void cleanup() {

        // Each store reports its own unmanaged user IDs, and only those IDs are deleted from that
        // same store.
        String[] dirUserIDs = local.unmanagedUserIDs();
        local.delete(dirUserIDs);

        String[] cacheUserIDs = cache.unmanagedUserIDs();
        cache.delete(cacheUserIDs);
    }

    @Override
    public void cache(Supplier backgroundTaskCallback) throws IOException, InterruptedException {
        // Runs the general API for type "0" first and then the 18 API for types "1", "2" and "3";
        // an exception in the first run stops the second from starting.
        cache(backgroundTaskCallback, "novelapi", "0");
        cache(backgroundTaskCallback, "novel18api", "1", "2", "3");
    }

    @Override
    public boolean migrateCacheFromOldDB() {
        // Returns true when no migration is needed or when it succeeds. The migrated flag is set
        // only on success, so after a false result the next call tries again.
        if (!kv.needMigrateWatchListCache()) {
            return true;
        }
        if (cache.migrateCacheFromOldDB()) {
            kv.markWatchListCacheMigrated();
            return true;
        }
        return false;
    }

    private void cache(Supplier backgroundTaskCallback, String api, String ... type) throws IOException, InterruptedException {
        // The not-cached map, keyed by ncode, supplies the ncodes to request and later filters the
        // response.
        Map<String, NewPost> ncodes = local.notCached(type);

        // Keys are walked in blocks, with 300 passed as the block size and each key used as-is.
        // For example, keys n1 and n2 in one block become the series "n1-n2", appended after the
        // "&ncode=" query for the chosen API.
        BlockIterator<String, String> iter = new BlockIterator<>(300, ncodes.keySet(), (String v) -> v);
        while (iter.hasNext()) {
            String series = StringUtil.join("-", iter.next());
            String query = ApiUtil.getApiString(api, "&ncode=") + series;
            String response = this.api.get(query, backgroundTaskCallback);
            List<ListBean> converted = map(response, api, ncodes);
            // A null result means the response could not be read as a JSON array; blocks already
            // written by cache.put stay stored when this throws.
            if (converted == null) {
                throw new IOException("Response is not a JSON array");
            }
            cache.put(converted);
        }
    }

    /**
     * Skips index 0 and turns each later object into a ListBean. Only beans whose ncode is in the
     * mask are kept, and an empty user id is filled from the matching NewPost. Returns null when
     * the response is not a JSON array; if a later element fails, the beans gathered so far are
     * returned.
     */
    private List<ListBean> map(String response, String api, Map<String, NewPost> mask) {
        List<ListBean> list = null;
        try {
            JSONArray a = new JSONArray(response);
            list = new ArrayList<>(a.length());
            for (int i = 1; i < a.length(); ++i) {
                JSONObject obj = a.getJSONObject(i);
                ListBean dto = new ListBean();
                NarouApiManager.updateListBean(dto, obj, api);
                NewPost np = mask.get(dto.getNcode());
                if (np != null) {
                    if (TextUtils.isEmpty(dto.getUserId())) {
                        dto.setUserId(np.getUserID());
                    }
                    list.add(dto);
                }
            }
        } catch (JSONException e) {
        }
        return list;
    }
}
