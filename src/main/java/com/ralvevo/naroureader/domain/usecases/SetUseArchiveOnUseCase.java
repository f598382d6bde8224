/*
 * For each given row, loads the archive row with the same ncode and copies the reading place onto
 * it: shiori datetime, scroll position and index, and current number. It resets the story,
 * keyword, lock, status and delete flags to "0", turns the archive flag on and saves the archive
 * row. Rows are saved without notification and one list notification follows. Null or empty ids
 * give FALSE, and missing rows are skipped.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.content.ContentResolver;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class SetUseArchiveOnUseCase extends Async<Boolean> {

    private final long[] ids;
    private final NovelRepository novelRepo = RepositoryModule.provideNovel();

    private SetUseArchiveOnUseCase(long[] ids) {
        this.ids = ids;
    }

    public static Builder<Boolean> with(long[] ids) {
        return new Builder<>(new SetUseArchiveOnUseCase(ids));
    }

    @Override
    protected Boolean task() {

        if ((ids != null) && (ids.length != 0)) {
            ContentResolver resolver;
            for (long selected_id : ids) {
                ListBean bean = novelRepo.get(selected_id);
                if (bean == null) continue;
                // Only this archive row is written; the row read above serves just as the source
                // of the reading position.
                ListBean archive = novelRepo.getArchive(bean.getNcode());
                archive.setShioriDatetime(bean.getShioriDatetime());
                archive.setScrollPosition(bean.getScrollPosition());
                archive.setScrollIndex(bean.getScrollIndex());
                archive.setNowNo(bean.getNowNo());
                archive.setStoryUpdated("0");
                archive.setKeywordUpdated("0");
                archive.setLockFlg("0");
                archive.setStatusFlg("0");
                archive.setDelFlg("0");
                archive.useArchive(true);
                novelRepo.updateWithoutNotify(archive, false);
            }

            resolver = RootModule.getContext().getContentResolver();
            resolver.notifyChange(SqlProvider.Contract.List.toNotificationUri(), null);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
