/*
 * Loads the author list as a Cursor for one filter, filter name and sort order. The constructor
 * asks the novel repository for a loader built from those arguments. It registers three
 * notification URIs with the base class, each with true: the loader's own, the favorite-writer one
 * and the excluded one. task hands the loader to processLoader, and onCancelled cancels it.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.Arrays;

/** 作者リストを取得するユースケース */
public class GetWriterListUseCase extends Async<Cursor> {
    private final CursorDataLoader loader;

    /**
     * Static factory: the constructor is private, so every instance starts inside a Builder, and
     * the arguments reach the repository unchanged.
     */
    public static Builder<Cursor> with(
            FilterManager filterManager,
            long filterSequence,
            String filterName,
            String sort) {
        return new Builder<>(
                new GetWriterListUseCase(
                        filterManager,
                        filterSequence,
                        filterName,
                        sort));
    }

    private GetWriterListUseCase(
            FilterManager filterManager,
            long filterSequence,
            String filterName,
            String sort) {
        loader = RepositoryModule.provideNovel().provideWriterListCursor(
                filterManager,
                filterSequence,
                filterName,
                sort);
        // Besides the loader's own URI, the favorite-writer and excluded URIs are registered too,
        // so all three are tied to this one result.
        notificationUriPairs = Arrays.asList(
                Pair.create(loader.notificationUri, true),
                Pair.create(SqlProvider.Contract.FavoriteWriter.toNotificationUri(), true),
                Pair.create(SqlProvider.Contract.Excluded.toNotificationUri(), true));
    }

    @Override
    protected Cursor task() {
        return processLoader(loader);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancels the loader that task passes to processLoader.
        loader.cancel();
    }
}
