/*
 * Marks every watch list entry as notified through the repository's setAllNotified, then cancels
 * the notification with id 105. task always returns true. The repository is fetched when the use
 * case is constructed, not when task runs.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.app.NotificationManagerCompat;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.WatchListRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateWatchListNewFlgOffUseCase extends Async<Boolean> {
    public static Async.Builder<Boolean> with() {
        return new Async.Builder<>(new UpdateWatchListNewFlgOffUseCase());
    }

    private final WatchListRepository repos = RepositoryModule.provideWatchList();

    private UpdateWatchListNewFlgOffUseCase() {
    }

    @Override
    protected Boolean task() {
        repos.setAllNotified();
        // This only clears a notification that was posted under the same id 105.
        NotificationManagerCompat.from(RootModule.getContext()).cancel(105);

        return Boolean.TRUE;
    }
}
