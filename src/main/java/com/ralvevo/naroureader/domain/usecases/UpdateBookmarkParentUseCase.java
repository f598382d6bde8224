/*
 * Moves the given bookmarks under a new parent and places them after its existing children.
 * nextPriority supplies the first priority to use under the parent. Each bookmark read from the
 * cursor takes the next value in cursor order, and all are saved in one repository update.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.domain.repositories.BookmarkRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.ArrayList;
import java.util.List;

public class UpdateBookmarkParentUseCase extends Async<Boolean> {

    private final long[] sequences;
    private final long parentSeq;

    public static Builder<Boolean> with(long to, long[] sequences) {
        return new Builder<>(new UpdateBookmarkParentUseCase(to, sequences));
    }

    public UpdateBookmarkParentUseCase(long to, long[] sequences) {
        this.parentSeq = to;
        this.sequences = sequences;
    }

    @Override
    protected Boolean task() {

        BookmarkRepository repository = RepositoryModule.provideBookmark();
        int priority = repository.nextPriority(parentSeq);
        Cursor cursor = repository.provideCursor(sequences);

        try {
            // A null or empty cursor ends the task through setThrowable with a query error instead
            // of returning TRUE.
            if ((cursor == null) || !cursor.moveToFirst())
                return setThrowable(new RuntimeException("bookmark query error"));

            List<BookmarkBean> bookmarks = new ArrayList<>(cursor.getCount());

            do {
                BookmarkBean bookmark = BookmarkBean.newInstance(cursor);
                if (bookmark != null) {
                    bookmark.parentSeq = parentSeq;
                    // Example: if nextPriority gives 5 and three bookmarks are built, they get 5,
                    // 6 and 7; rows that newInstance can't build use no priority.
                    bookmark.priority = priority;
                    bookmarks.add(bookmark);
                    ++priority;
                }
            } while (cursor.moveToNext());

            repository.update(bookmarks);

        } finally {
            if (cursor != null) cursor.close();
        }

        return Boolean.TRUE;
    }
}
