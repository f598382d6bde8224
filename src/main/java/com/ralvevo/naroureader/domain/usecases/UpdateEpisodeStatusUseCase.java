/*
 * Sets an episode status either for one novel given by ncode or for several novels given by list
 * row ids. The ncode form passes its number, single-item and direction flags straight to
 * EpisodeRepository with notification on. The row-id form resolves each row to its ncode, updates
 * without notifying, and then sends one notification on the novel Uri.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.annotation.NonNull;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.EpisodeRepository;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateEpisodeStatusUseCase extends Async<Boolean> {

    private final String mNcode;
    private final int mNumber;
    private final String mStatus;
    private final boolean mIsSingleItem;
    private final boolean mIsToForward;
    /**
     * Set only by the row-id constructor; task() reads it only when mNcode is null.
     */
    private long[] mRowIds;

    @NonNull //指定番号以降をすべて更新
    public static Builder<Boolean> with(@NonNull long[] rowIds, String status) {
        return new Builder<>(new UpdateEpisodeStatusUseCase(rowIds, status));
    }

    @NonNull
    public static Builder<Boolean> with(@NonNull String ncode, int number, String status, boolean isSingleItem, boolean isToForward) {
        return new Builder<>(new UpdateEpisodeStatusUseCase(ncode, number, status, isSingleItem, isToForward));
    }

    private UpdateEpisodeStatusUseCase(long[] rowIds, String status) {
        // Null ncode selects the loop in task(); every novel there gets number 0, not single item,
        // forward.
        this(null, 0, status, false, true);
        mRowIds = rowIds;
    }

    private UpdateEpisodeStatusUseCase(String ncode, int number, String status, boolean isSingleItem, boolean isToForward) {
        mNcode = ncode;
        mNumber = number;
        mStatus = status;
        mIsSingleItem = isSingleItem;
        mIsToForward = isToForward;
        mRowIds = null;

    }

    @Override
    protected Boolean task() {
        EpisodeRepository episodes = RepositoryModule.provideEpisode();

        // The row-id form always leaves mNcode null, so a non-null value selects this single-novel
        // path.
        if (mNcode != null) {
            episodes.updateEpisodeStatus(mNcode, mNumber, mStatus, mIsSingleItem, mIsToForward, true);
            return Boolean.TRUE;
        }

        NovelRepository novels = RepositoryModule.provideNovel();
        for (long id : mRowIds) {
            String ncode = novels.getNcode(id);
            // Rows whose ncode can't be found are skipped without stopping the loop.
            if (ncode != null)
                episodes.updateEpisodeStatus(ncode, mNumber, mStatus, mIsSingleItem, mIsToForward, false);
        }
        RootModule.getContext().getContentResolver().notifyChange(SqlProvider.Contract.Novel.toNotificationUri(), null);
        return Boolean.TRUE;
    }
}
