/*
 * Runs in the background and loads one novel's ListBean by ncode from the novel repository.
 * Instead of notification pairs, it overrides getNotificationUri to give the list notification URI
 * for that ncode and getNotifyForDescendants to give true, for the inherited code to use.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.net.Uri;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class GetNovelUseCase extends Async<ListBean> {
    private final String ncode;

    public static Builder<ListBean> with(String ncode) {
        GetNovelUseCase useCase = new GetNovelUseCase(ncode);
        return new Builder<>(useCase);
    }

    private GetNovelUseCase(String ncode) {
        this.ncode = ncode;
    }

    @Override
    protected ListBean task() {
        return RepositoryModule.provideNovel().get(ncode);
    }

    @Override
    protected Uri getNotificationUri() {
        return SqlProvider.Contract.List.toNotificationUri(ncode);
    }

    @Override
    protected boolean getNotifyForDescendants() {
        return true;
    }
}
