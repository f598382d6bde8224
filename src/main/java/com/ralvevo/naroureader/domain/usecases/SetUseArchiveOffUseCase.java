/*
 * Turns the archive flag off for each given list row id. Each row is saved without a change
 * notification, and one notification on the list Uri follows the loop. Null or empty ids return
 * FALSE; ids with no row are skipped, so TRUE only means the loop ran.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.content.ContentResolver;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class SetUseArchiveOffUseCase extends Async<Boolean> {

    private final long[] ids;
    private final NovelRepository novelRepo = RepositoryModule.provideNovel();

    private SetUseArchiveOffUseCase(long[] ids) {
        this.ids = ids;
    }

    public static Builder<Boolean> with(long[] ids) {
        return new Builder<>(new SetUseArchiveOffUseCase(ids));
    }

    @Override
    protected Boolean task() {

        if ((ids != null) && (ids.length != 0)) {
            ContentResolver resolver;
            for (long selected_id : ids) {
                ListBean bean = novelRepo.get(selected_id);
                if (bean == null) continue;
                bean.useArchive(false);
                // Per-row notification is off so that observers of the list Uri are told once for
                // the whole set.
                novelRepo.updateWithoutNotify(bean, false);
            }

            resolver = RootModule.getContext().getContentResolver();
            resolver.notifyChange(SqlProvider.Contract.List.toNotificationUri(), null);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
