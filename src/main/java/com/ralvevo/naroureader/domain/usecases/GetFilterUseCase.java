/*
 * Builds the FilterManager for one filter sequence number from the filter repository. It watches
 * that filter's own notification URI and turns on notificationStrictMode in the Async base.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.FilterRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.Collections;

public class GetFilterUseCase extends Async<FilterManager> {
    private final long mFilterSeq;
    private final FilterRepository repository;

    public static Builder<FilterManager> with(long filterSeq) {
        return new Builder<>(new GetFilterUseCase(filterSeq));
    }

    private GetFilterUseCase(long filterSeq) {
        mFilterSeq = filterSeq;
        repository = RepositoryModule.provideFilter();

        // The URI is narrowed to this filter's sequence number, so seq 7 watches the Filter URI
        // with segment "7", and the flag is false.
        notificationUriPairs = Collections.singletonList(Pair.create(SqlProvider.Contract.Filter.toNotificationUri(String.valueOf(filterSeq)), false));
    }

    @Override
    protected FilterManager task() {
        return repository.getFilterManager(mFilterSeq);
    }

    @Override
    protected boolean notificationStrictMode() {
        return true;
    }
}
