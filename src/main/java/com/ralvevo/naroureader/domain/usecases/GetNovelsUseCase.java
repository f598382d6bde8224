/*
 * Runs in the background and returns a Cursor of novels, using either the repository's by-writer
 * list loader or its plain list loader. The filter, favourite, search-string and order arguments
 * go unchanged to whichever loader is chosen. task delegates to processLoader, and cancelling also
 * cancels the loader.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.Collections;

public class GetNovelsUseCase extends Async<Cursor> {
    private final CursorDataLoader loader;

    public static Builder<Cursor> with(FilterManager dateManager, long inFav, String inStr, String order, boolean byWriter) {
        GetNovelsUseCase useCase = new GetNovelsUseCase(dateManager, inFav, inStr, order, byWriter);
        return new Builder<>(useCase);
    }

    private GetNovelsUseCase(FilterManager dateManager, long inFav, String inStr, String order, boolean byWriter) {
        // byWriter picks the loader once, at construction. The notification URI registered below
        // is taken from that loader, so it follows the same choice.
        loader = byWriter
                ? RepositoryModule.provideNovel().provideByWriterListLoader(dateManager, inFav, inStr, order)
                : RepositoryModule.provideNovel().provideListLoader(dateManager, inFav, inStr, order)
        ;
        notificationUriPairs = Collections.singletonList(Pair.create(loader.notificationUri, Boolean.TRUE));
    }

    @Override
    protected Cursor task() {
        return processLoader(loader);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Stops the chosen loader after the inherited cancellation.
        loader.cancel();
    }
}
