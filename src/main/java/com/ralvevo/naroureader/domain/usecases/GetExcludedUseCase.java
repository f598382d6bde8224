/*
 * Looks up the first excluded entry that matches an enable state and text, and maps that row to an
 * Excluded entity. The constructor only builds the loader. task() opens, reads and closes the
 * cursor. getNotificationUri() returns the loader's URI for change watching, in place of the
 * notificationUriPairs list the other use cases set.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class GetExcludedUseCase extends Async<Excluded> {
    /**
     * The accessor is created once per use case and is refreshed from each new cursor before it is
     * used.
     */
    private final Excluded.Accessor accessor = new Excluded.Accessor();
    private final CursorDataLoader loader;

    public static Builder<Excluded> with(String enableState, String text) {
        return new Builder<>(new GetExcludedUseCase(enableState, text));
    }

    private GetExcludedUseCase(String enableState, String text) {
        loader = RepositoryModule.provideExcluded().byUserID(enableState, text);
    }

    @Override
    protected Excluded task() {
        try (Cursor cursor = loader.load()) {
            if (cursor == null) {
                return setThrowable(loader.error);
            }

            if (cursor.moveToFirst()) {
                // The accessor must read this cursor's layout before excluded.update uses it.
                accessor.update(cursor);
                Excluded excluded = new Excluded();
                excluded.update(cursor, accessor);
                return excluded;
            }
            else {
                // Null means no row matched, which is different from a failed load.
                return null;
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
    }

    @Override
    protected Uri getNotificationUri() {
        return loader.notificationUri;
    }
}
