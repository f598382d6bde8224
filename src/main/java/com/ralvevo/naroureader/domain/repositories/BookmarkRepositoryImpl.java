/*
 * Bookmark repository that forwards each call unchanged to one BookmarkDataSource and adds no
 * caching, validation or state of its own. Its behaviour on empty arrays, unknown ids or null
 * values is therefore whatever the data source does.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.datasources.BookmarkDataSource;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;

import java.util.List;

/**
 * しおり
 */
class BookmarkRepositoryImpl implements BookmarkRepository {
    /**
     * Set once in the constructor and used by all methods; it is the only state the class holds.
     */
    private final BookmarkDataSource mDS;

    BookmarkRepositoryImpl() {
        mDS = DataSourceModule.provideBookmark();
    }

    @Override
    public BookmarkBean get(long id) {
        return mDS.get(id);
    }

    @Override
    public Cursor provideCursor(long[] regionIDs) {
        return mDS.provideCursor(regionIDs);
    }

    @Override
    public CursorDataLoader provideLoader(long folder) {
        return mDS.provideLoader(folder);
    }

    @Override
    public BookmarkBean[] tree(long parent) {
        return mDS.tree(parent);
    }

    @Override
    public Uri insert(BookmarkBean value) {
        return mDS.insert(value);
    }

    @Override
    public int update(long id, String name, String text, boolean pane) {
        return mDS.update(id, name, text, pane);
    }

    @Override
    public void update(List<BookmarkBean> list) {
        mDS.update(list);
    }

    @Override
    public void updatePriority(List<BookmarkBean> regions, boolean swap) {
        mDS.updatePriority(regions, swap);
    }

    @Override
    public int nextPriority(long parent) {
        return mDS.nextPriority(parent);
    }

    @Override
    public void delete(long[] regions) {
        mDS.delete(regions);
    }
}
