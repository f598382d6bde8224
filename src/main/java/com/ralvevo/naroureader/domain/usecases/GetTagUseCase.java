/*
 * Loads one tag master record by its sequence number in a background task and returns it as a
 * TagMaster. The constructor builds the repository loader once and registers that loader's
 * notification URI with the base class. task reads the first row of the loader's cursor, and
 * onCancelled cancels the same loader.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.Collections;

/** タグを取得するユースケース */
public class GetTagUseCase extends Async<TagMaster> {
    /**
     * Created once in the constructor and shared by task and onCancelled.
     */
    private final CursorDataLoader loader;

    public static Builder<TagMaster> with(long tagSeq) {
        return new Builder<>(new GetTagUseCase(tagSeq));
    }

    private GetTagUseCase(long tagSeq) {
        loader = RepositoryModule.provideTagMst().provideLoader(tagSeq);
        notificationUriPairs = Collections.singletonList(
                Pair.create(loader.notificationUri, false));
    }

    @Override
    protected TagMaster task() {
        // try-with-resources closes the cursor on every path, including when no row is found or
        // conversion throws.
        try (Cursor c = loader.load()){
            TagMaster result = null;
            if (c != null && c.moveToFirst()) result = TagMaster.newInstance(c);
            // A null cursor, an empty cursor and a null from newInstance all end here; the
            // loader's error and its first argument go into the thrown result.
            if (result == null)
                result = setThrowable(loader.error, "tag not found: " + loader.args[0]);
            return result;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancels the loader that task reads from, after the base class has handled cancellation.
        loader.cancel();
    }
}
