/*
 * Clears the cache auto-delete flag on each given row and saves its cache setting; rows that can't
 * be loaded are skipped, and TRUE is returned in every case.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.annotation.NonNull;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateNovelAutoDeleteOffUseCase extends Async<Boolean> {

    /**
     * Iterated directly in task(), so it must not be null.
     */
    private long[] mRowIds;

    public static Builder<Boolean> with(@NonNull long[] rowIds) {
        return new Builder<>(new UpdateNovelAutoDeleteOffUseCase(rowIds));
    }

    private UpdateNovelAutoDeleteOffUseCase(long[] rowIds) {
        mRowIds = rowIds;
    }

    @Override
    protected Boolean task() {
        NovelRepository novels = RepositoryModule.provideNovel();
        ListBean bean;

        for (long rowId : mRowIds) {
            bean = novels.get(rowId);
            if (bean == null)
                continue;
            bean.setCacheAutoDelete(false);
            novels.updateCacheSetting(bean);
        }
        return Boolean.TRUE;
    }
}
