/*
 * Replaces the tag set of a group of novels by comparing old and new tag ids. Tags found only in
 * the new set are added to every novel via PutTagsOfNovelsUseCase. Tags found only in the old set
 * are removed via DeleteTagsOfNovelsUseCase. Tags in both sets are left alone, and additions are
 * started before removals.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.usecases.async.Async;

import ralvevo.util.LongList;

public class UpdateTagsOfNovelsUseCase extends Async<Boolean> {
    public static Async.Builder<Boolean> with(long[] novelIds, long[] oldTagIds, long[] newTagIds) {
        return new Async.Builder<>(new UpdateTagsOfNovelsUseCase(novelIds, oldTagIds, newTagIds));
    }

    private final long[] novelIds;
    private final long[] oldTagIds;
    private final long[] newTagIds;

    private UpdateTagsOfNovelsUseCase(long[] novelIds, long[] oldTagIds, long[] newTagIds) {
        this.novelIds = novelIds;
        this.oldTagIds = oldTagIds;
        this.newTagIds = newTagIds;
    }

    @Override
    protected Boolean task() {
        // If any array is null, the task does nothing and still reports true.
        if (null == novelIds || null == oldTagIds || null == newTagIds) {
            return Boolean.TRUE;
        }

        // Collects tags that are in newTagIds but not in oldTagIds. For example, old {1,2} and new
        // {2,3} give increments {3}, and the loop below gives decrements {1}. A duplicate id in
        // the input is added once per occurrence.
        LongList increments = new LongList(newTagIds.length);
        for (long newTagId : newTagIds) {
            boolean isExist = false;
            for (long oldTagId : oldTagIds) {
                if (newTagId == oldTagId) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                increments.add(newTagId);
            }
        }

        LongList decrements = new LongList(oldTagIds.length);
        for (long oldTagId : oldTagIds) {
            boolean isExist = false;
            for (long newTagId : newTagIds) {
                if (oldTagId == newTagId) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                decrements.add(oldTagId);
            }
        }

        // Each call is skipped when its list is empty, so an unchanged tag set causes no writes.
        if (0 < increments.size()) {
            PutTagsOfNovelsUseCase.with(novelIds, increments.toArray()).once();
        }

        if (0 < decrements.size()) {
            DeleteTagsOfNovelsUseCase.with(novelIds, decrements.toArray()).once();
        }

        return Boolean.TRUE;
    }
}
