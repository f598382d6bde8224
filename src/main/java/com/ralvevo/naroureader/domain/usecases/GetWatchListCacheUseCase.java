/*
 * Loads the watch-list cache as a CacheCursor, filtered and ordered by the caller's choices. On
 * its first run, each instance asks the repository to migrate cache data from the old database. It
 * keeps retrying on later runs until the repository reports success. The loader is built in the
 * constructor, read through processLoader in task, and cancelled in onCancelled.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CacheCursor;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.WatchListRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.Arrays;

/** 本棚のキャッシュを取得するユースケース */
public class GetWatchListCacheUseCase extends Async<CacheCursor> {
    private final CacheDataLoader loader;
    private final WatchListRepository repos = RepositoryModule.provideWatchList();
    /**
     * Stays false until migrateCacheFromOldDB returns true; after that, task skips the migration
     * for this instance.
     */
    private boolean migrated;

    public static Builder<CacheCursor> with(boolean isAscendingOrder, String filter) {
        return new Builder<>(new GetWatchListCacheUseCase(isAscendingOrder, filter));
    }

    private GetWatchListCacheUseCase(boolean isAscendingOrder, String filter) {
        loader = repos.provideLoader(isAscendingOrder, filter);
        // Registers two URIs with the base class: the watch content URI with false and the list
        // notification URI with true.
        notificationUriPairs = Arrays.asList(
                Pair.create(Content.Contract.Watch.toUri(), false),
                Pair.create(SqlProvider.Contract.List.toNotificationUri(), true));
    }

    @Override
    protected CacheCursor task() {
        // Migration runs before processLoader, so the load that follows reads after any migrated
        // rows are in place.
        if (!migrated) migrated = repos.migrateCacheFromOldDB();
        CacheCursor c = processLoader(loader);
        return c;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
    }
}
