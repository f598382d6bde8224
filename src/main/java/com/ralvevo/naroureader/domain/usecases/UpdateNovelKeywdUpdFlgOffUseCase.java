/*
 * Clears the keyword update flag of the novel with the given ncode by writing "0" to its
 * keyword_update_flg column through the novel repository. task returns true whatever the update
 * does.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateNovelKeywdUpdFlgOffUseCase extends Async<Boolean> {
    public static Async.Builder<Boolean> with(String ncode) {
        return new Async.Builder<>(new UpdateNovelKeywdUpdFlgOffUseCase(ncode));
    }

    private String mNcode;

    private UpdateNovelKeywdUpdFlgOffUseCase(String ncode) {
        mNcode = ncode;
    }

    @Override
    protected Boolean task() {
        RepositoryModule.provideNovel().updateStatus(mNcode,"keyword_update_flg","0");

        return Boolean.TRUE;
    }
}
