/*
 * Runs in the background: reads the repository's problematic-novel cursor and turns each row into
 * a ListBean. task owns the cursor and closes it in finally, while editResult walks the rows. The
 * overrides supply the list notification URI with the descendants flag set to true.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.ArrayList;
import java.util.List;

public class GetNovelsProblematicUseCase extends Async<List<ListBean>> {

    public static Builder<List<ListBean>> with() {
        GetNovelsProblematicUseCase useCase = new GetNovelsProblematicUseCase();
        return new Builder<>(useCase);
    }

    @Override
    protected List<ListBean> task() {
        final NovelRepository repos = RepositoryModule.provideNovel();
        List<ListBean> list = null;
        Cursor cursor = null;
        try {
            cursor = repos.provideProblematicListCursor();
            list = editResult(cursor);
        } finally {
            // Runs even when reading rows throws, so the cursor is always handed to close.
            SqlUtility.close(cursor);
        }
        return list;
    }

    private List<ListBean> editResult(final Cursor cursor) {
        List<ListBean> list = null;
        // Returns null, not an empty list, when the cursor is null or has no rows, so callers must
        // handle null.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            list = new ArrayList<>();
            do {
                // Each row becomes a new ListBean built at the cursor's current position.
                ListBean item = new ListBean(cursor, true);
                list.add(item);
            } while (cursor.moveToNext());
        }
        return list;
    }

    @Override
    protected Uri getNotificationUri() {
        return SqlProvider.Contract.List.toNotificationUri();
    }

    @Override
    protected boolean getNotifyForDescendants() {
        return true;
    }
}
