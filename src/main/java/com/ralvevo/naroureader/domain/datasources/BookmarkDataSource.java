/*
 * Declares the bookmark operations the app uses: single lookups, cursors and loaders over a
 * parent's children, the ancestor chain, insert, subtree delete, and field or priority updates.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.content.CursorDataLoader;

import java.util.List;

/**
 * Main entry point for accessing bookmark data.
 */
public interface BookmarkDataSource extends DataSource {

    BookmarkBean get(long seq);

    Cursor provideCursor(long[] list);

    CursorDataLoader provideLoader(long parent_seq);

    BookmarkBean[] tree(long root);

    Uri insert(BookmarkBean bookmarkBean);

    void delete(long[] seqs);

    int update(long seq, String name, String url, boolean di);

    void update(List<BookmarkBean> ret);

    void updatePriority(List<BookmarkBean> updatedList, boolean notify);


    /**
     * Gives the priority a new child of parent_seq should take so it sorts after its siblings.
     */
    int nextPriority(long parent_seq);
}
