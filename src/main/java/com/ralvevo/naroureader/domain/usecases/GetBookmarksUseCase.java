/*
 * Loads all bookmarks of one session on an Async worker and turns each cursor row into a
 * BookmarkBean. with() wraps a new instance in a Builder. The constructor gets the loader from the
 * bookmark repository and registers the loader's notification URI. task() reads the cursor, and
 * onCancelled() stops the loader.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetBookmarksUseCase extends Async<List<BookmarkBean>> {
    private final CursorDataLoader loader;

    public static Builder<List<BookmarkBean>> with(long sessionId) {
        return new Builder<>(new GetBookmarksUseCase(sessionId));
    }

    private GetBookmarksUseCase(long sessionId) {
        // The loader is created here, so its notification URI exists before it is registered on
        // the next line.
        loader = RepositoryModule.provideBookmark().provideLoader(sessionId);
        notificationUriPairs = Collections.singletonList(Pair.create(loader.notificationUri, true));
    }

    @Override
    protected List<BookmarkBean> task() {
        try (Cursor cursor = loader.load()) {
            if (cursor == null) {
                // A null cursor means the load failed, so the loader's stored error goes to
                // setThrowable and its result is returned.
                return setThrowable(loader.error);
            }

            if (cursor.moveToFirst()) {
                // The list is sized to the row count, so a cursor of 12 rows fills it without
                // growing.
                List<BookmarkBean> dataList = new ArrayList<>(cursor.getCount());
                do {
                    BookmarkBean bean = BookmarkBean.newInstance(cursor);
                    // Rows that BookmarkBean.newInstance cannot convert are skipped, so the list
                    // can be shorter than the cursor.
                    if (bean != null) {
                        dataList.add(bean);
                    }
                } while (cursor.moveToNext());
                return dataList;
            }
            else {
                return Collections.emptyList();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
    }
}
