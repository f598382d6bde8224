/*
 * Declares the storage operations for filters and their FilterManager bundles: loading children of
 * a parent, single and multi-filter reads, priority lookup, inserts, renames, bulk and priority
 * updates, and deletion by seq.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.List;

public interface FilterDataSource extends DataSource{
    CursorDataLoader provideLoader(long parentSeq);

    FilterBean get(long seq);

    FilterManager getFilterManager(long seq);

    Cursor provideCursor(long[] seqArray);

    int nextPriority(long parentSeq);

    Uri put(FilterBean filter);

    Uri put(String listName, int novelType);

    void put(FilterManager filter);

    int update(long seq, String listName);

    void update(List<FilterBean> filterBeans);

    /**
     * In FilterDataSourceImpl, batch decides whether one notification is sent after the priority
     * updates.
     */
    void updatePriority(List<FilterBean> filterBeans, boolean batch);

    void update(FilterManager filterManager);

    void delete(long[] seq);
}
