/*
 * Runs in the background and yields a CacheCursor of import-cache rows, read through a loader from
 * the import-cache repository. The static with factory builds the instance and wraps it in a
 * Builder. When fromFile is set, task restores the repository once and then hands the loader to
 * the inherited processLoader. The notification pairs give the import URI the flag FALSE and the
 * list and excluded URIs the flag TRUE.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CacheCursor;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.ImportCacheRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.Arrays;

public class GetImportCacheUseCase extends Async<CacheCursor> {
    private final ImportCacheRepository repos;
    private final CacheDataLoader loader;
    /**
     * Not final because task clears it after the first restore, so later runs of task on this
     * instance skip the restore.
     */
    private boolean fromFile;

    public static Builder<CacheCursor> with(boolean followRemove, boolean fromFile) {
        GetImportCacheUseCase useCase = new GetImportCacheUseCase(followRemove, fromFile);
        return new Builder<>(useCase);
    }

    private GetImportCacheUseCase(boolean followRemove, boolean fromFile) {
        this.fromFile = fromFile;
        repos = RepositoryModule.provideImportCache();
        // followRemove only configures the repository's loader and is not kept.
        loader = repos.provideLoader(followRemove);
        notificationUriPairs = Arrays.asList(
                Pair.create(Content.Contract.Import.toUri(), Boolean.FALSE)
                , Pair.create(SqlProvider.Contract.List.toNotificationUri(), Boolean.TRUE)
                , Pair.create(SqlProvider.Contract.Excluded.toNotificationUri(), Boolean.TRUE)
                );
    }

    @Override
    protected CacheCursor task() {
        if (fromFile) {
            // Cleared before restoring, so a rerun of task loads straight through the loader.
            fromFile = false;
            loadFromFile();
        }
        return processLoader(loader);
    }

    private void loadFromFile() {
        repos.restore();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
    }

    @Override
    protected void onDisposed() {
        // On disposal this makes the same repository restore call that task makes when fromFile is
        // set.
        loadFromFile();
    }
}
