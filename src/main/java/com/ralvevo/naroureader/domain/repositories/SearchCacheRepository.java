/*
 * Interface for caching search results in two separate slots, selected by the instant flag.
 */
package com.ralvevo.naroureader.domain.repositories;

import androidx.core.util.Supplier;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public interface SearchCacheRepository extends Repository {
    void clear(boolean instant);

    CacheDataLoader provideLoader(boolean forSelector, boolean withoutFilter, boolean withoutSort);

    /**
     * Runs a search, caches the result and returns an integer that comes with the results.
     */
    int cache(String url, String master, String filterId,  boolean instant, Supplier supplier) throws IOException, InterruptedException, JSONException;

    void put(List<ListBean> list, boolean instant);

    void restore(boolean instant);
}
