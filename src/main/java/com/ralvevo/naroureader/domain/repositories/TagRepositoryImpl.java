/*
 * Implements TagRepository by forwarding each call unchanged to the TagDataSource from
 * DataSourceModule.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.TagDataSource;

class TagRepositoryImpl implements TagRepository {
    /**
     * Fetched once per instance; the data source alone decides results and notification, including
     * the notice flag of the bulk put and the without-notify delete.
     */
    private final TagDataSource mDs = DataSourceModule.provideTag();

    @Override
    public Cursor provideCursor(String ncode) {
        return mDs.provideCursor(ncode);
    }

    @Override
    public Cursor provideCursor(String ncode, long tagSeq) {
        return mDs.provideCursor(ncode, tagSeq);
    }

    @Override
    public int delete(String ncode, long tagSeq) {
        return mDs.delete(ncode, tagSeq);
    }

    @Override
    public void deleteWithoutNotify(String ncode, long[] tags) {
        mDs.deleteWithoutNotify(ncode, tags);
    }

    @Override
    public Uri put(String ncode, long tagSeq) {
        return mDs.put(ncode, tagSeq);
    }

    @Override
    public void put(String ncode, long[] tagSeq, boolean notice) {
        mDs.put(ncode, tagSeq, notice);
    }
}
