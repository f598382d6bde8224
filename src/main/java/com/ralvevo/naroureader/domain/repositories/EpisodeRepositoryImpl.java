/*
 * Implements EpisodeRepository by forwarding each call, with its arguments in the same order, to
 * an EpisodeDataSource taken from DataSourceModule when the instance is built; no logic is added
 * here.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;

import androidx.loader.content.Loader;

import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.EpisodeDataSource;

/**
 * Several parameter names here (bookmark, columns, title, rewrite) differ from the interface's.
 * Values are forwarded by position only, so the interface's meaning for each position is what
 * applies.
 */
class EpisodeRepositoryImpl implements EpisodeRepository {
    private final EpisodeDataSource mDS;

    EpisodeRepositoryImpl() {
        mDS = DataSourceModule.provideEpisode();
    }

    @Override
    public int getCount(String id) {
        return mDS.getCount(id);
    }

    @Override
    public NovelBean get(String id, int episode) {
        return mDS.get(id, episode);
    }

    @Override
    public Cursor provideCursor(String id, int bookmark) {
        return mDS.provideCursor(id, bookmark);
    }

    @Override
    public Loader provideListLoader(String novelId, int columns) {
        return mDS.provideListLoader(novelId, columns);
    }

    @Override
    public void updateEpisodeStatus(String id, int episode, String title, boolean updated, boolean read, boolean rewrite) {
        mDS.updateEpisodeStatus(id, episode, title, updated, read, rewrite);
    }

    @Override
    public void updateWithoutNotify(NovelBean value) {
        mDS.updateWithoutNotify(value);
    }

    @Override
    public int delete(String id, int episode) {
        return mDS.delete(id, episode);
    }

    @Override
    public void beginCacheTransaction() {
        // The repository keeps no transaction state; nothing here ends what this begins, so
        // callers must pair it with commitCacheTransaction themselves.
        mDS.beginCacheTransaction();
    }

    @Override
    public boolean commitCacheTransaction() {
        return mDS.commitCacheTransaction();
    }

    @Override
    public void insertCache(NovelBean value) {
        mDS.insertCache(value);
    }
}
