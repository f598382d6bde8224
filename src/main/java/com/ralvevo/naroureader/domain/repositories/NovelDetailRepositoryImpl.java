/*
 * Forwards each detail-storage call unchanged to a NovelDetailDataSource taken from
 * DataSourceModule in the constructor. It adds no checks, caching or transaction tracking.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.NovelDetailDataSource;

class NovelDetailRepositoryImpl implements NovelDetailRepository {
    private final NovelDetailDataSource mDS;

    NovelDetailRepositoryImpl() {
        mDS = DataSourceModule.provideNovelDetail();
    }

    @Override
    public String getChapterTitle(String id, int chapter) {
        // The interface calls this argument episode; it is passed through by position as it is.
        return mDS.getChapterTitle(id, chapter);
    }

    @Override
    public String getNote(String id) {
        return mDS.getNote(id);
    }

    @Override
    public void update(String id, int chapter, String title) {
        mDS.update(id, chapter, title);
    }

    @Override
    public void insert(String id, int chapter, String title) {
        mDS.insert(id, chapter, title);
    }

    @Override
    public void insertNote(String[] id, String note) {
        mDS.insertNote(id, note);
    }

    @Override
    public int deleteAfter(String id, int chapter) {
        return mDS.deleteAfter(id, chapter);
    }

    @Override
    public void beginCacheTransaction() {
        // Nothing here records that a transaction is open, so pairing this with
        // commitCacheTransaction is left to the caller.
        mDS.beginCacheTransaction();
    }

    @Override
    public boolean commitCacheTransaction() {
        return mDS.commitCacheTransaction();
    }

    @Override
    public void insertChapterCache(String id, int no, String title) {
        mDS.insertChapterCache(id, no, title);
    }

    @Override
    public String suggestionUpdatedAt(String id) {
        return mDS.suggestionUpdatedAt(id);
    }

    /**
     * Same name as the getter above; this two-argument overload passes a value in and returns
     * nothing.
     */
    @Override
    public void suggestionUpdatedAt(String id, String time) {
        mDS.suggestionUpdatedAt(id, time);
    }
}
