/*
 * Asynchronous task that removes the given tag sequences from each listed novel. It sends a single
 * Tag change notification at the end rather than one per novel.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.TagRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class DeleteTagsOfNovelsUseCase extends Async<Void> {
    private final long[] mNovelIds;
    private final long[] mTagSeqList;

    public static Async.Builder<Void> with(long[] novelIds, long[] tagSeqList) {
        return new Async.Builder<>(new DeleteTagsOfNovelsUseCase(novelIds, tagSeqList));
    }

    private DeleteTagsOfNovelsUseCase(long[] novelIds, long[] tagSeqList) {
        mNovelIds = novelIds;
        mTagSeqList = tagSeqList;
    }

    @Override
    protected Void task() {
        // Repositories are obtained when the task runs rather than at construction.
        NovelRepository novelRepo = RepositoryModule.provideNovel();
        TagRepository tagRepo = RepositoryModule.provideTag();

        for (long nu : mNovelIds) {
            String ncode = novelRepo.getNcode(nu);
            // Novel ids that resolve to no ncode are skipped; for example, ids {3, 7} with only 7
            // present delete tags for 7's ncode alone.
            if (ncode == null) continue;
            tagRepo.deleteWithoutNotify(ncode, mTagSeqList);
        }

        RootModule.getContext().getContentResolver().notifyChange(SqlProvider.Contract.Tag.toNotificationUri(), null);
        return null;
    }
}
