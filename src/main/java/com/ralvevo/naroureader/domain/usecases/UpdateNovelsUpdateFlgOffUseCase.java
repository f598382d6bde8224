/*
 * Marks novel updates as notified through the novel repository, then cancels the status bar
 * notification with id 101. task always returns true.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.app.NotificationManagerCompat;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateNovelsUpdateFlgOffUseCase extends Async<Boolean> {
    public static Async.Builder<Boolean> with() {
        return new Async.Builder<>(new UpdateNovelsUpdateFlgOffUseCase());
    }

    private UpdateNovelsUpdateFlgOffUseCase() {
    }

    @Override
    protected Boolean task() {
        RepositoryModule.provideNovel().updateStatusNotified();
        // The cancel only removes a notification that was posted under this same id.
        NotificationManagerCompat.from(RootModule.getContext()).cancel(101);

        return Boolean.TRUE;
    }
}
