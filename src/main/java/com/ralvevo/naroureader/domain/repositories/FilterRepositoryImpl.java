/*
 * Implements FilterRepository as a thin layer over the FilterDataSource from
 * DataSourceModule.provideFilter. Each method passes its arguments through by position and returns
 * the data source's result untouched.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.FilterDataSource;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.List;

/**
 * Parameter names in several methods here differ from the interface's. Values are forwarded by
 * position only, so the mismatched names do not reorder any arguments.
 */
class FilterRepositoryImpl implements FilterRepository {
    /**
     * Set once in the constructor; it is the only state the class holds.
     */
    private final FilterDataSource mDS;

    FilterRepositoryImpl() {
        mDS = DataSourceModule.provideFilter();
    }

    @Override
    public FilterBean get(long id) {
        return mDS.get(id);
    }

    @Override
    public FilterManager getFilterManager(long filter) {
        return mDS.getFilterManager(filter);
    }

    @Override
    public Cursor provideCursor(long[] ids) {
        return mDS.provideCursor(ids);
    }

    @Override
    public CursorDataLoader provideLoader(long query) {
        return mDS.provideLoader(query);
    }

    @Override
    public int nextPriority(long region) {
        return mDS.nextPriority(region);
    }

    @Override
    public int update(long id, String filter) {
        return mDS.update(id, filter);
    }

    @Override
    public void update(List<FilterBean> list) {
        mDS.update(list);
    }

    @Override
    public void updatePriority(List<FilterBean> list, boolean swap) {
        mDS.updatePriority(list, swap);
    }

    @Override
    public void update(FilterManager thisPtr) {
        mDS.update(thisPtr);
    }

    @Override
    public Uri put(String filter, int query) {
        return mDS.put(filter, query);
    }

    @Override
    public Uri put(FilterBean value) {
        return mDS.put(value);
    }

    @Override
    public void put(FilterManager thisPtr) {
        mDS.put(thisPtr);
    }

    @Override
    public void delete(long[] filters) {
        mDS.delete(filters);
    }
}
