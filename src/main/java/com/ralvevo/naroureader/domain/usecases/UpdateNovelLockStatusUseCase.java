/*
 * Writes the given string to the lock_flg column of every novel whose row id is in the array,
 * using a single repository call. task always returns true. The flag value is passed through as
 * given, so the caller decides what is stored.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateNovelLockStatusUseCase extends Async<Boolean> {
    public static Async.Builder<Boolean> with(long[] rowIds, String lockflg) {
        return new Async.Builder<>(new UpdateNovelLockStatusUseCase(rowIds, lockflg));
    }

    private long[] mRowIds;
    private String mLockFlg;

    private UpdateNovelLockStatusUseCase(long[] rowIds, String lockflg) {
        mRowIds = rowIds;
        mLockFlg = lockflg;
    }

    @Override
    protected Boolean task() {
        RepositoryModule.provideNovel().updateStatus(mRowIds, "lock_flg", mLockFlg);

        return Boolean.TRUE;
    }
}
