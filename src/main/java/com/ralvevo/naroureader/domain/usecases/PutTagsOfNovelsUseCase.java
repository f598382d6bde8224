/*
 * Attaches the same tag sequence numbers to each selected novel, finding each novel's ncode by its
 * row id, and notifies tag observers once at the end.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.TagRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;

/**
 * 小説へのタグ付け処理
 */
public class PutTagsOfNovelsUseCase extends Async<Boolean> {

    private final long[] mNovelIds;
    private final long[] mTagSeqList;

    public static Builder<Boolean> with(long[] novelIds, long[] tagSeqList) {
        return new Builder<>(new PutTagsOfNovelsUseCase(novelIds, tagSeqList));
    }

    private PutTagsOfNovelsUseCase(long[] novelIds, long[] tagSeqList) {
        mNovelIds = novelIds;
        mTagSeqList = tagSeqList;
    }

    @Override
    protected Boolean task() {
        NovelRepository novelRepos = RepositoryModule.provideNovel();
        TagRepository repos = RepositoryModule.provideTag();
        for (long novelId : mNovelIds) {
            String ncode = novelRepos.getNcode(novelId);
            // An id with no ncode is skipped; the remaining novels are still tagged and the task
            // still returns true.
            if (null == ncode) {
                continue;
            }

            repos.put(ncode, mTagSeqList, false);
        }

        // A single notification after the loop covers all tagged novels, instead of one
        // notification per put.
        RootModule.getContext().getContentResolver().notifyChange(SqlProvider.Contract.Tag.toNotificationUri(), null);
        return true;
    }
}
