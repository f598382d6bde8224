/*
 * Loads all filters of one group as FilterBean objects. The constructor builds the loader and
 * registers its notification URI. task() reads the cursor and closes it through
 * try-with-resources, and onCancelled() stops the loader.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetFiltersUseCase extends Async<List<FilterBean>> {
    private final CursorDataLoader loader;

    public static Builder<List<FilterBean>> with(long groupSeq) {
        return new Builder<>(new GetFiltersUseCase(groupSeq));
    }

    private GetFiltersUseCase(long groupSeq) {
        loader = RepositoryModule.provideFilter().provideLoader(groupSeq);
        notificationUriPairs = Collections.singletonList(Pair.create(loader.notificationUri, true));
    }

    @Override
    protected List<FilterBean> task() {
        try (Cursor cursor = loader.load()) {
            if (cursor == null) {
                // A null cursor means the load failed, and the loader's error is passed to
                // setThrowable.
                return setThrowable(loader.error);
            }

            if (cursor.moveToFirst()) {
                // The list starts at default capacity and grows as rows are added.
                List<FilterBean> dataList = new ArrayList<>();
                do {
                    FilterBean bean = FilterBean.newInstance(cursor);
                    // Rows that FilterBean.newInstance rejects are left out of the result.
                    if (bean != null) {
                        dataList.add(bean);
                    }
                } while (cursor.moveToNext());
                return dataList;
            }
            else {
                // With no rows the result is an immutable empty list, so callers must not add to
                // it.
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
