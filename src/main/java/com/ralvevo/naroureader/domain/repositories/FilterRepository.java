/*
 * Declares filter storage: lookup of a FilterBean or a FilterManager by id, a cursor over an id
 * array, a loader and next priority for a long key, updates by id, list or FilterManager, priority
 * reordering, inserts returning a Uri, and deletion by an id array.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.List;

public interface FilterRepository extends Repository {

    FilterBean get(long id);

    FilterManager getFilterManager(long id);

    Cursor provideCursor(long[] ids);

    CursorDataLoader provideLoader(long query);

    int nextPriority(long query);

    int update(long filter, String id);

    void update(List<FilterBean> value);

    void updatePriority(List<FilterBean> list, boolean swap);

    void update(FilterManager thisPtr);

    Uri put(String id, int range);

    Uri put(FilterBean value);

    void put(FilterManager thisPtr);

    void delete(long[] filters);
}
