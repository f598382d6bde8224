/*
 * Toggles the favorite tag on one novel. task reads the tag id from settings and returns false
 * when it is 0. Otherwise it asks the tag repository whether the novel already has that tag,
 * deletes the pair if so or inserts it if not, and returns true.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.TagRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.settings.DBS;
import com.ralvevo.naroureader.utils.SqlUtility;

public class UpdateNovelFavoriteTagUseCase extends Async<Boolean> {

    public static Async.Builder<Boolean> with(String nCode) {
        return new Async.Builder<>(new UpdateNovelFavoriteTagUseCase(nCode));
    }

    private final String nCode;
    private final TagRepository repos = RepositoryModule.provideTag();

    private UpdateNovelFavoriteTagUseCase(String nCode) {
        this.nCode = nCode;
    }

    @Override
    protected Boolean task() {
        long tag = DBS.favoriteTag();
        // A zero tag id stops the toggle before any query or write.
        if (0L == tag) {
            return Boolean.FALSE;
        }

        if (isAlreadySet(nCode, tag)) {
            deleteTag(nCode, tag);
        } else {
            insertTag(nCode, tag);
        }

        return Boolean.TRUE;
    }

    private boolean isAlreadySet(String nCode, long tag) {
        Cursor cursor = repos.provideCursor(nCode, tag);
        boolean alreadyExists;
        try {
            // A null cursor or one with no first row counts as not set. The finally block closes
            // the cursor even if moveToFirst throws.
            alreadyExists = null != cursor && cursor.moveToFirst();
        } finally {
            SqlUtility.close(cursor);
        }

        return alreadyExists;
    }

    private void deleteTag(String nCode, long tag) {
        repos.delete(nCode, tag);
    }

    private void insertTag(String nCode, long tag) {
        repos.put(nCode, tag);
    }
}
