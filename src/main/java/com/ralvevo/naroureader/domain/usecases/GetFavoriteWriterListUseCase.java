/*
 * Loads the favorite-writer list as a raw cursor, filtered by enable state and sorted by sortKey,
 * and registers the loader's notification URI so changes to the data trigger a reload. task()
 * hands the cursor back through processLoader, and onCancelled() stops the loader.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.Collections;

public class GetFavoriteWriterListUseCase extends Async<Cursor> {
    private final CursorDataLoader loader;

    public static Builder<Cursor> with(String enableState, String sortKey) {
        return new Builder<>(new GetFavoriteWriterListUseCase(enableState, sortKey));
    }

    private GetFavoriteWriterListUseCase(String enableState, String sortKey) {
        // The single enable state is wrapped in a one-element array to match the list form of
        // load().
        loader = RepositoryModule.provideFavoriteWriter().load(new String[]{enableState}, sortKey);
        notificationUriPairs = Collections.singletonList(Pair.create(loader.notificationUri, true));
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
