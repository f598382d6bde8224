/*
 * Supplies a LoaderManager loader over one novel's episodes, filtered by read state. Callers fill
 * a Bundle with bundle(), and onCreateLoader() reads the same keys back to ask the episode
 * repository for a list loader.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.ralvevo.naroureader.domain.repositories.EpisodeRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.LoaderAsync;

public class GetEpisodesUseCase extends LoaderAsync<Cursor> {
    private static final String KEY_NCODE = "KEY_NCODE";
    private static final String KEY_READ_STATE = "KEY_READ_STATE";

    @NonNull
    public static Builder<Cursor> with() {
        return new Builder<>(new GetEpisodesUseCase());
    }

    /**
     * Writes the two arguments under the keys that onCreateLoader reads, so the Bundle passed to
     * the loader should be filled with this method.
     */
    public static void bundle(@NonNull Bundle bundle, String novelCode, int readState) {
        bundle.putString(KEY_NCODE, novelCode);
        bundle.putInt(KEY_READ_STATE, readState);
    }

    private GetEpisodesUseCase() {
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String ncode = args.getString(KEY_NCODE);
        // When the key is missing, getInt returns 0, so that read state is used.
        int readState = args.getInt(KEY_READ_STATE);

        EpisodeRepository repository = RepositoryModule.provideEpisode();
        return repository.provideListLoader(ncode, readState);
    }
}
