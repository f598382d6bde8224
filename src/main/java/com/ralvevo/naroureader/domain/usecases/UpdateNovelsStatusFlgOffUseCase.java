/*
 * Resets status_flg to "0" for each novel in a list, then sends one change notification on the
 * list URI. The per-row writes go through updateWithoutNotify, and notifyChange is called once
 * after the loop.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.List;

public class UpdateNovelsStatusFlgOffUseCase extends Async<Boolean> {
    public static Async.Builder<Boolean> with(List<ListBean> listBeans) {
        return new Async.Builder<>(new UpdateNovelsStatusFlgOffUseCase(listBeans));
    }

    private final List<ListBean> mBeans;

    private UpdateNovelsStatusFlgOffUseCase(List<ListBean> listBeans) {
        mBeans = listBeans;
    }

    @Override
    protected Boolean task() {
        NovelRepository repository = RepositoryModule.provideNovel();

        // One ContentValues is built before the loop and reused for every row, because each novel
        // gets the same value.
        ContentValues contentValues = new ContentValues();
        contentValues.put("status_flg", "0");

        for (ListBean bean : mBeans) {
            repository.updateWithoutNotify(bean.getNcode(), contentValues);
        }

        ContentResolver contentResolver = RootModule.getContext().getContentResolver();
        // This runs after all rows are written, so there is one notification per batch. An empty
        // list still sends it.
        contentResolver.notifyChange(SqlProvider.Contract.List.toNotificationUri(), null);

        return Boolean.TRUE;
    }
}
