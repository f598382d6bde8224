/*
 * Runs in the background and pairs the given title with a string of ncodes for the given row ids.
 * Each id is read through its own cursor and decoded into one reused ListBean. Its ncode is
 * appended after a leading hyphen, with an underscore added for 18+ API types. Ids without a row
 * are skipped.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.SqlUtility;

public class GetShareUrlUseCase extends Async<Pair<String, String>> {
    private final String title;
    private final long[] ids;

    public static Builder<Pair<String, String>> with(String title, long[] ids) {
        GetShareUrlUseCase useCase = new GetShareUrlUseCase(title, ids);
        return new Builder<>(useCase);
    }

    private GetShareUrlUseCase(String title, long[] ids) {
        this.title = title;
        this.ids = ids;
    }

    @Override
    protected Pair<String, String> task() {
        final NovelRepository repos = RepositoryModule.provideNovel();
        // Each entry starts with '-', and the final substring drops only the first one. For
        // example, ncodes n1 (general) and n2 (18+) build -n1-_n2, which becomes n1-_n2.
        final StringBuilder android = new StringBuilder();
        final ListBean listBean = new ListBean();
        final ListBean.Accessor la = new ListBean.Accessor();
        for (long id : ids) {
            Cursor cursor = null;
            try {
                cursor = repos.getCursor(id);
                if (cursor != null && cursor.moveToFirst()) {
                    // The same ListBean and accessor are updated from each row in turn instead of
                    // being created per id.
                    listBean.update(cursor, la.update(cursor), true);
                    android.append('-');
                    if (ApiUtil.isNovel18ByApiType(listBean.getApiType())) {
                        android.append('_');
                    }
                    android.append(listBean.getNcode());
                }
            } finally {
                SqlUtility.close(cursor);
            }
        }
        // When no id matched a row the builder is empty, which gives a null url.
        final String url = android.length() > 0 ? android.substring(1) : null;
        return new Pair(title, url);
    }
}
