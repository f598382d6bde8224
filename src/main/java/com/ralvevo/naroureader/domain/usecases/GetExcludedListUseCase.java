/*
 * Loads the excluded-items list of a given type as a raw cursor, filtered by enable state and
 * search word. The constructor builds the loader and the list of notification URIs. task() runs
 * the loader through the base class's processLoader, and onCancelled() stops it.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;
import android.net.Uri;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.enums.ExcludedType;

import java.util.ArrayList;
import java.util.List;

public class GetExcludedListUseCase extends Async<Cursor> {
    private final CursorDataLoader loader;

    public static Builder<Cursor> with(ExcludedType type, String enableState, String searchWord) {
        return new Builder<>(new GetExcludedListUseCase(type, enableState, searchWord));
    }

    private GetExcludedListUseCase(ExcludedType type, String enableState, String searchWord) {
        loader = RepositoryModule.provideExcluded().load(type, enableState, searchWord);
        List<Pair<Uri, Boolean>> notificationUris = new ArrayList<>();
        notificationUris.add(Pair.create(loader.notificationUri, true));
        // Novel exclusions also watch the novel detail URI with segment "2" and flag false, so
        // changes there trigger a reload too.
        if (ExcludedType.Novel == type) {
            notificationUris.add(Pair.create(SqlProvider.Contract.NovelDetail.toNotificationUri(String.valueOf(2)), false));
        }
        notificationUriPairs = notificationUris;
    }

    @Override
    protected Cursor task() {
        // The cursor is returned open, so the caller owns it and must close it.
        return processLoader(loader);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
    }
}
