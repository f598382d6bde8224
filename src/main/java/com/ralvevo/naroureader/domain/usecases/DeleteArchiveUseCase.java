/*
 * Asynchronous task that handles each given row id in turn: it turns off the novel's archive flag,
 * saves the novel without notification and deletes its archive by ncode. It then sends one change
 * notification on the list URI.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class DeleteArchiveUseCase extends Async<Boolean> {
    private final NovelRepository novelRepo = RepositoryModule.provideNovel();
    private final long[] ids;

    private DeleteArchiveUseCase(long[] ids) {
        this.ids = ids;
    }

    public static Async.Builder<Boolean> with(long[] ids) {
        return new Async.Builder<>(new DeleteArchiveUseCase(ids));
    }

    @Override
    protected Boolean task() {
        // Null or empty input returns false and sends no notification; otherwise the result is
        // true even if no id matched a row.
        if (ids == null || ids.length == 0) return false;

        for (long id : ids) {
            ListBean dto = novelRepo.get(id);
            if (dto == null) continue;

            dto.useArchive(false);
            novelRepo.updateWithoutNotify(dto, false);
            novelRepo.deleteArchive(dto.getNcode());
        }

        RootModule.getContext().getContentResolver().notifyChange(SqlProvider.Contract.List.toNotificationUri(), null);
        return true;
    }
}
