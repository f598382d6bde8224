/*
 * Deletes novels together with the filter subscriptions of their writers. Novels are picked by row
 * ids, by one bean or by favorite writers. Each constructor sets exactly one of the three inputs,
 * and task() deletes through whichever is non-null, then posts a NovelInfoUpdated change
 * notification. Every path ends in deleteNovel, which removes the novel by ncode and the writer's
 * filter subscriptions.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.domain.repositories.FilterSubRepository;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class DeleteNovelUseCase extends Async<Void> {
    private final NovelRepository novelRepository = RepositoryModule.provideNovel();
    private final FilterSubRepository filterSubRepository = RepositoryModule.provideFilterSub();
    private final long[] mIDs;
    private final ListBean mNovel;
    private final FavoriteWriter[] mFavoriteWriters;

    private DeleteNovelUseCase(long[] ids) {
        mIDs = ids;
        mNovel = null;
        mFavoriteWriters = null;
    }

    private DeleteNovelUseCase(ListBean novel) {
        mIDs = null;
        mNovel = novel;
        mFavoriteWriters = null;
    }

    private DeleteNovelUseCase(FavoriteWriter[] favoriteWriters) {
        mIDs = null;
        mNovel = null;
        mFavoriteWriters = favoriteWriters;
    }

    public static Async.Builder<Void> with(long[] rowIDs) {
        return new Async.Builder<>(new DeleteNovelUseCase(rowIDs));
    }

    public static Async.Builder<Void> with(ListBean novel) {
        return new Async.Builder<>(new DeleteNovelUseCase(novel));
    }

    public static Async.Builder<Void> with(FavoriteWriter[] favoriteWriters) {
        return new Async.Builder<>(new DeleteNovelUseCase(favoriteWriters));
    }

    /**
     * Runs the deletion synchronously on the calling thread without the Async builder, including
     * the final notification.
     */
    public static void doTask(long[] rowIDs) {
        new DeleteNovelUseCase(rowIDs).task();
    }

    @Override
    protected Void task() {
        if (mIDs != null) {
            deleteNovelByRowID(mIDs);
        } else if (mNovel != null){
            deleteNovel(mNovel);
        } else if (mFavoriteWriters != null) {
            deleteNovelByWriter(mFavoriteWriters);
        }

        // Sent after every run, even when nothing matched.
        RootModule.getContext().getContentResolver().notifyChange(Content.Contract.NovelInfoUpdated.toUri(), null);
        return null;
    }

    private void deleteNovelByRowID(long[] rowIDs) {
        for (long rowID : rowIDs) {
            // Row ids with no matching novel are skipped.
            ListBean novel = novelRepository.get(rowID);
            if (novel != null) {
                deleteNovel(novel);
            }
        }
    }

    private void deleteNovelByWriter(FavoriteWriter[] favoriteWriters) {
        // One bean and one accessor are reused for every row. The accessor is built from the first
        // non-empty cursor and kept for later cursors, and each row overwrites the bean.
        // deleteNovel therefore reads the ncode and writer before the next update.
        ListBean.Accessor acc = null;
        ListBean novel = new ListBean();
        for (FavoriteWriter writer : favoriteWriters) {
            Cursor c = novelRepository.getCursorByUserID(writer.userID);
            if (c == null) continue;
            // The finally block also closes the cursor when an empty cursor leaves early through
            // continue.
            try {
                if (!c.moveToFirst()) continue;
                if (acc == null) acc = new ListBean.Accessor(c);
                do {
                    novel.update(c, acc, true);
                    deleteNovel(novel);
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }
    }

    private void deleteNovel(ListBean novel) {
        String ncode = novel.getNcode();
        String writer = novel.getWriter();
        novelRepository.delete(ncode);
        filterSubRepository.deleteByWriter(writer);
    }
}
