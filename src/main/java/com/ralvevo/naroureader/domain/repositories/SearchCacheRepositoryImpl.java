/*
 * Caches search results both in a local store and in cache-directory files, in two slots picked by
 * the instant flag. cache fetches from the remote source, writes the list to that slot's
 * directory, then puts it into the local store. restore reloads a saved list from the slot's
 * directory back into the local store.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.content.Context;

import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.domain.datasources.CacheFileDataSource;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.NarouApiDataSource;
import com.ralvevo.naroureader.domain.datasources.SearchCacheLocalDataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class SearchCacheRepositoryImpl implements SearchCacheRepository {

    private final SearchCacheLocalDataSource local;
    private final NarouApiDataSource remote;
    private final CacheFileDataSource cacheFile;

    SearchCacheRepositoryImpl() {
        this.local = DataSourceModule.provideSearchCacheLocal();
        this.remote = DataSourceModule.provideNarouApi();
        this.cacheFile = DataSourceModule.provideCacheFile();
    }

    @Override
    public void clear(boolean instant) {
        local.clear(instant);
        // Clears both the local store and the matching directory, so restore for this slot has
        // nothing to reload.
        cacheFile.clear(cacheDir(instant));
    }

    @Override
    public CacheDataLoader provideLoader(boolean forSelector, boolean withoutFilter, boolean withoutSort) {
        return local.provideLoader(forSelector, withoutFilter, withoutSort);
    }

    @Override
    public int cache(String url, String master, String filterId, boolean instant, Supplier supplier) throws IOException, InterruptedException, JSONException {
        // The first value of the pair is the result list; the second is returned unchanged to the
        // caller.
        Pair<List<ListBean>, Integer> response = remote.search(url, master, filterId, supplier);
        cacheFile.save(cacheDir(instant), response.first);
        put(response.first, instant);
        return response.second;
    }

    @Override
    public void put(List<ListBean> list, boolean instant) {
        local.put(list, instant);
    }

    @Override
    public void restore(boolean instant) {
        cacheFile.load(cacheDir(instant), list -> {
            put(list, instant);
        });
    }

    private File cacheDir(boolean instant) {
        Context context = RootModule.getContext();
        // The instant slot uses search_cache_instant and the other uses search_cache, so the two
        // never overwrite each other.
        return new File(context.getCacheDir(), "search_cache" + (instant ? "_instant" : ""));
    }
}
