package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

/**
 * Finds the first favorite writer that matches an enable state and text, and maps the row through
 * a reusable accessor.
 */
public class GetFavoriteWriterUseCase extends Async<FavoriteWriter> {
    private final FavoriteWriter.Accessor accessor = new FavoriteWriter.Accessor();
    private final CursorDataLoader loader;

    public static Builder<FavoriteWriter> with(String enableState, String text) {
        return new Builder<>(new GetFavoriteWriterUseCase(enableState, text));
    }

    private GetFavoriteWriterUseCase(String enableState, String text) {
        loader = RepositoryModule.provideFavoriteWriter().load(enableState, text);
    }

    @Override
    protected FavoriteWriter task() {
        try (Cursor cursor = loader.load()) {
            if (cursor == null) {
                // A null cursor means the load failed, and the loader's error is passed to
                // setThrowable.
                return setThrowable(loader.error);
            }

            if (cursor.moveToFirst()) {
                // The accessor is refreshed from this cursor before favoriteWriter.update reads
                // columns through it.
                accessor.update(cursor);
                FavoriteWriter favoriteWriter = new FavoriteWriter();
                favoriteWriter.update(cursor, accessor);
                return favoriteWriter;
            }
            else {
                // Returns null when no writer matches, while errors go through setThrowable above.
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
