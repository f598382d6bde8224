/*
 * Declares the bookmark store used by the domain layer: lookup by id, a cursor over an id array, a
 * loader and a tree for an id, the next priority value, insert returning a Uri, several updates,
 * priority reordering and deletion by an id array.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.content.CursorDataLoader;

import java.util.List;

public interface BookmarkRepository extends Repository {

    BookmarkBean get(long id);

    Cursor provideCursor(long[] regions);

    CursorDataLoader provideLoader(long id);

    BookmarkBean[]tree(long id);

    int nextPriority(long id);

    Uri insert(BookmarkBean value);

    int update(long id, String name, String text, boolean pane);

    void update(List<BookmarkBean> list);

    void updatePriority(List<BookmarkBean> regions, boolean swap);

    void delete(long[] regions);
}
