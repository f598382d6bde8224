/*
 * Clears the story update flag of the novel with the given ncode by writing "0" to its
 * story_update_flg column through the novel repository. task returns true whatever the update
 * does.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateNovelStoryUpdFlgOffUseCase extends Async<Boolean> {
    public static Async.Builder<Boolean> with(String ncode) {
        return new Async.Builder<>(new UpdateNovelStoryUpdFlgOffUseCase(ncode));
    }

    private String mNcode;

    private UpdateNovelStoryUpdFlgOffUseCase(String ncode) {
        mNcode = ncode;
    }

    @Override
    protected Boolean task() {
        RepositoryModule.provideNovel().updateStatus(mNcode, "story_update_flg", "0");

        return Boolean.TRUE;
    }
}
