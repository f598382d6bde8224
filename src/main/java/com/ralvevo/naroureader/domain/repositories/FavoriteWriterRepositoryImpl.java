/*
 * Stores favourite writers through a FavoriteWriterDataSource. On deletion it also removes the
 * matching user ids from the watch local and watch cache data sources. All other calls are plain
 * forwards.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.FavoriteWriterDataSource;
import com.ralvevo.naroureader.domain.datasources.WatchCacheLocalDataSource;
import com.ralvevo.naroureader.domain.datasources.WatchLocalDataSource;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.utils.ApiUtil;

import java.util.Map;

class FavoriteWriterRepositoryImpl implements FavoriteWriterRepository {
    private final FavoriteWriterDataSource ds;
    private final WatchLocalDataSource watchLocal;
    private final WatchCacheLocalDataSource watchCache;

    FavoriteWriterRepositoryImpl() {
        ds = DataSourceModule.provideFavoriteWriter();
        watchLocal = DataSourceModule.provideWatchLocal();
        watchCache = DataSourceModule.provideWatchCacheLocal();
    }

    @Override
    public CursorDataLoader load(String userID, String api) {
        // Only this single-id load converts api through ApiUtil.mapDiv; the array overload below
        // passes api unchanged.
        return ds.load(userID, ApiUtil.mapDiv(api));
    }

    @Override
    public CursorDataLoader load(String[] userIDs, String api) {
        return ds.load(userIDs, api);
    }

    @Override
    public Map<String, FavoriteWriter> getUsers() {
        return ds.getUsers();
    }

    @Override
    public void put(FavoriteWriter value) {
        ds.put(value);
    }

    @Override
    public void put(FavoriteWriter[] values) {
        ds.put(values);
    }

    @Override
    public void update(FavoriteWriter... values) {
        ds.update(values);
    }

    @Override
    public void delete(FavoriteWriter value) {
        ds.delete(value);
        // The watch cleanup runs after the writer is deleted; if ds.delete throws, both watch
        // stores are left as they were.
        watchLocal.delete(value.userID);
        watchCache.delete(value.userID);
    }

    @Override
    public void delete(FavoriteWriter[] values) {
        ds.delete(values);
        // Collects user ids in the same order as values. An empty array still leads to both delete
        // calls, each with an empty id array.
        String[] ids = new String[values.length];
        for (int ii = 0; ii < values.length; ii++) ids[ii] = values[ii].userID;
        watchLocal.delete(ids);
        watchCache.delete(ids);
    }
}
