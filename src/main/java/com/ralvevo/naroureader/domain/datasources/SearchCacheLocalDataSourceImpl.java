/*
 * Keeps search results in one of two temporary cache tables, the instant table when the flag is
 * set and the regular one otherwise, and hands clearing, storing and loading to CacheHelper with
 * the chosen table name.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;

import java.util.List;

public class SearchCacheLocalDataSourceImpl implements SearchCacheLocalDataSource {

    @Override
    public void clear(boolean filter) {
        CacheHelper.clearCache(filter ? "temp.cache_instant_search_table" : "temp.cache_search_table");
    }

    @Override
    public void put(List<ListBean> reader, boolean filter) {
        CacheHelper.putCache(filter ? "temp.cache_instant_search_table" : "temp.cache_search_table", reader, Content.Contract.Search);
    }

    @Override
    public CacheDataLoader provideLoader(boolean hasSideBar, boolean sidebarFiltered, boolean excluded) {
        // The third argument picks the table; the first two are passed on to CacheHelper.getCache.
        return CacheHelper.getCache(excluded ? "temp.cache_instant_search_table" : "temp.cache_search_table", hasSideBar, sidebarFiltered);
    }
}
