/*
 * Runs in the background and returns a CacheCursor over search-cache rows, read through a
 * repository loader configured by followRemove, followAdd and isInstant. When fromFile is set, the
 * first run restores the repository for the isInstant flag before loading, and disposal restores
 * it again. Three notification URIs are registered: the search URI with FALSE, and the list and
 * excluded URIs with TRUE.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CacheCursor;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.SearchCacheRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.Arrays;

public class GetSearchCacheUseCase extends Async<CacheCursor> {
    private final SearchCacheRepository repos;
    private final CacheDataLoader loader;
    /**
     * Kept because restore needs it too, so the restore and the loader use the same value.
     */
    private final boolean isInstant;
    /**
     * Cleared by task, so only the first run restores from file.
     */
    private boolean fromFile;

    public static Builder<CacheCursor> with(boolean followRemove, boolean followAdd, boolean fromFile, boolean isInstant) {
        GetSearchCacheUseCase useCase = new GetSearchCacheUseCase(followRemove, followAdd, fromFile, isInstant);
        return new Builder<>(useCase);
    }

    private GetSearchCacheUseCase(boolean followRemove, boolean followAdd, boolean fromFile, boolean isInstant) {
        repos = RepositoryModule.provideSearchCache();
        loader = repos.provideLoader(followRemove, followAdd, isInstant);
        this.fromFile = fromFile;
        this.isInstant = isInstant;
        notificationUriPairs = Arrays.asList(
                Pair.create(Content.Contract.Search.toUri(), Boolean.FALSE)
                , Pair.create(SqlProvider.Contract.List.toNotificationUri(), Boolean.TRUE)
                , Pair.create(SqlProvider.Contract.Excluded.toNotificationUri(), Boolean.TRUE)
                );
    }

    @Override
    protected CacheCursor task() {
        if (fromFile) {
            fromFile = false;
            loadFromFile();
        }
        // Loads after any restore, so the loader reads the restored cache.
        return processLoader(loader);
    }

    private void loadFromFile() {
        repos.restore(isInstant);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
    }

    @Override
    protected void onDisposed() {
        // The same restore call as the first task run, using the same isInstant value.
        loadFromFile();
    }
}
