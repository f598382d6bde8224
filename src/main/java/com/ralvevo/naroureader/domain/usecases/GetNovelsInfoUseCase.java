/*
 * Runs in the background and fills a single NovelsInfo with the last update time, formatted as a
 * date string, and the novel count. Each run also bumps the object's version. The overrides supply
 * the novel-info-updated URI with the descendants flag set to true.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.net.Uri;

import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.domain.entities.NovelsInfo;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.DateUtil;

import java.util.Date;

public class GetNovelsInfoUseCase extends Async<NovelsInfo> {

    /**
     * Created once and changed on every run of task, so each run returns the same instance, with
     * incrementVersion telling runs apart.
     */
    private final NovelsInfo info;

    public static Builder<NovelsInfo> with() {
        GetNovelsInfoUseCase useCase = new GetNovelsInfoUseCase();
        return new Builder<>(useCase);
    }

    private GetNovelsInfoUseCase() {
        info = new NovelsInfo();
    }

    @Override
    protected NovelsInfo task() {
        final long timestamp = GS.gs().getLastUpdateTime();
        // A stored timestamp of 0 gives an empty string instead of a formatted date.
        String s = (0L == timestamp) ? "" : DateUtil.getDateString(new Date(timestamp));
        int count = RepositoryModule.provideNovel().getCount();
        info.setUpdatedAt(s);
        info.setCount(count);
        info.incrementVersion();
        return info;
    }

    @Override
    protected Uri getNotificationUri() {
        return Content.Contract.NovelInfoUpdated.toUri();
    }

    @Override
    protected boolean getNotifyForDescendants() {
        return true;
    }
}
