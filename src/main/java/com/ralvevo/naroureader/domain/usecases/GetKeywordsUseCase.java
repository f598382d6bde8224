/*
 * Runs in the background and returns a Cursor of keywords for the given string, read through a
 * loader from the novel repository. The loader's own notification URI is registered with the flag
 * TRUE. task delegates to the inherited processLoader, and cancelling also cancels the loader.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.Collections;

public class GetKeywordsUseCase extends Async<Cursor> {
    private final CursorDataLoader loader;

    public static Builder<Cursor> with(final String str) {
        GetKeywordsUseCase useCase = new GetKeywordsUseCase(str);
        return new Builder<>(useCase);
    }

    private GetKeywordsUseCase(final String str) {
        loader = RepositoryModule.provideNovel().provideKeywordsLoader(str);
        notificationUriPairs = Collections.singletonList(Pair.create(loader.notificationUri, Boolean.TRUE));
    }

    @Override
    protected Cursor task() {
        return processLoader(loader);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After the inherited cancellation, the loader is also asked to stop any load in progress.
        loader.cancel();
    }
}
