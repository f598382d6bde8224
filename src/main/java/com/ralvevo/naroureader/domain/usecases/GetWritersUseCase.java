/*
 * Searches authors by keyword and a list of condition items, returning a Cursor. The constructor
 * reduces the items to their value strings, builds the loader from them and registers its
 * notification URI. task runs the loader through processLoader, and onCancelled cancels it.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.beans.ConditionItem;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 作者リストを取得するユースケース */
public class GetWritersUseCase extends Async<Cursor> {
    private final CursorDataLoader loader;

    public static Builder<Cursor> with(String keyword, List<ConditionItem> items) {
        return new Builder<>(new GetWritersUseCase(keyword, items));
    }

    private GetWritersUseCase(String keyword, List<ConditionItem> items) {
        // Only the value field of each ConditionItem reaches the repository, in list order; an
        // empty list gives an empty value list.
        final List<String> nvcs = new ArrayList<>(items.size());
        for (ConditionItem i : items) nvcs.add(i.value);
        loader = RepositoryModule.provideNovel().provideWriterLoader(keyword, nvcs);
        notificationUriPairs = Collections.singletonList(
                Pair.create(loader.notificationUri, true));
    }

    @Override
    protected Cursor task() {
        return processLoader(loader);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
    }
}
