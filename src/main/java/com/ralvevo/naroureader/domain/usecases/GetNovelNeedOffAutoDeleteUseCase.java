/*
 * Runs in the background and filters the given row ids down to those whose cache mode has
 * auto-delete on and auto-complete off. Each mode is read from the novel repository one id at a
 * time, and ids whose mode is negative are skipped.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.settings.CacheSetting;

import ralvevo.util.LongList;

public class GetNovelNeedOffAutoDeleteUseCase extends Async<long[]> {
    private final long[] mRowIds;

    public static Builder<long[]> with(final long[] rowIds) {
        GetNovelNeedOffAutoDeleteUseCase useCase = new GetNovelNeedOffAutoDeleteUseCase(rowIds);
        return new Builder<>(useCase);
    }

    private GetNovelNeedOffAutoDeleteUseCase(final long[] rowIds) {
        mRowIds = rowIds;
    }

    @Override
    protected long[] task() {
        // Capacity matches the input, the most the result can hold. For example, 3 ids of which
        // one passes the checks give a one-element array.
        final LongList list = new LongList(mRowIds.length);
        final NovelRepository repos = RepositoryModule.provideNovel();
        for (long rowId : mRowIds) {
            final int mode = repos.getCacheMode(rowId);
            // A negative mode is dropped before any CacheSetting flag is tested.
            if (mode < 0)
                continue;
            if (!CacheSetting.isAutoDelete(mode))
                continue;
            if (CacheSetting.isAutoComplete(mode))
                continue;
            list.add(rowId);
        }
        return list.toArray();
    }
}
