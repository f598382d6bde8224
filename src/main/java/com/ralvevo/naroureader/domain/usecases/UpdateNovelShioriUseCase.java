/*
 * Hands a ListBean to the novel repository's updateShiori and reports true. The use case is built
 * through with, and task does the update later.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class UpdateNovelShioriUseCase extends Async<Boolean> {

    public static Async.Builder<Boolean> with(ListBean listBean) {
        return new Async.Builder<>(new UpdateNovelShioriUseCase(listBean));
    }

    private ListBean mListBean;

    private UpdateNovelShioriUseCase(ListBean listBean) {
        // task works on the clone made here rather than on the bean the caller passed in.
        mListBean = listBean.clone();
    }

    @Override
    protected Boolean task() {
        RepositoryModule.provideNovel().updateShiori(mListBean);

        return Boolean.TRUE;
    }
}
