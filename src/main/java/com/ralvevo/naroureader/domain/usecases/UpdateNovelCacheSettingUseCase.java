/*
 * Saves cache settings either for one novel from a ListBean or for many rows sharing one
 * CacheSetting. Each constructor fills only its own fields, and task() picks the path by whether
 * mListBean is set.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.annotation.NonNull;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.settings.CacheSetting;

public class UpdateNovelCacheSettingUseCase extends Async<Boolean> {

    private ListBean mListBean;
    private long[] mRowIds;
    private CacheSetting mCacheSetting;

    @NonNull
    public static Builder<Boolean> with(ListBean bean) {
        return new Builder<>(new UpdateNovelCacheSettingUseCase(bean));
    }

    @NonNull
    public static Builder<Boolean> with(@NonNull long[] rowIds, @NonNull CacheSetting setting) {
        return new Builder<>(new UpdateNovelCacheSettingUseCase(rowIds, setting));
    }

    private UpdateNovelCacheSettingUseCase(@NonNull ListBean bean) {
        mListBean = bean.clone();
    }

    private UpdateNovelCacheSettingUseCase(long[] rowIds, @NonNull CacheSetting cacheSetting) {
        mRowIds = rowIds;
        mCacheSetting = cacheSetting.clone();
    }

    @Override
    protected Boolean task() {
        NovelRepository novels = RepositoryModule.provideNovel();

        // mListBean is null only in the row-id form; that form passes all rows and one setting to
        // a single repository call.
        if (mListBean != null)
            novels.updateCacheSetting(mListBean);
        else
            novels.updateCacheSettings(mRowIds, mCacheSetting);
        return Boolean.TRUE;
    }
}
