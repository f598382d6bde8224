/*
 * Moves novels onto the exclude list. Each one has its state cleared, caching switched off, the
 * current time set as its registration time, the delete flag set to "2" and its batch time
 * removed. A novel that is already stored is updated and has its episodes, details and archive
 * removed; a novel that is not yet stored is inserted. The note is then written against every
 * processed ncode in one call, and the list and novel-info URIs are notified. Callers pass either
 * beans or row ids; task() resolves the ids into beans before processing them.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.EpisodeRepository;
import com.ralvevo.naroureader.domain.repositories.NovelDetailRepository;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 小説を除外リストに移動
 */
public class PutNovelExcludeUseCase extends Async<Boolean> {

    private final NovelRepository novelRepos;
    private final EpisodeRepository episodeRepos;
    private final NovelDetailRepository detailRepos;

    /**
     * Beans to process. With the id form it starts empty and task() fills it; with the list form
     * it is the caller's own list, and task() modifies those beans directly.
     */
    private final List<ListBean> mNovels;
    private final long[] mIds;
    private final String mNote;

    public static Builder<Boolean> with(List<ListBean> novels, String note) {
        return new Builder<>(new PutNovelExcludeUseCase(novels, null, note));
    }

    public static Builder<Boolean> with(long[] novelIds, String note) {
        return new Builder<>(new PutNovelExcludeUseCase(new ArrayList<ListBean>(novelIds.length), novelIds, note));
    }

    private PutNovelExcludeUseCase(List<ListBean> novels, long[] novelIds, String note) {
        mNovels = novels;
        mIds = novelIds;
        mNote = note;
        novelRepos = RepositoryModule.provideNovel();
        episodeRepos = RepositoryModule.provideEpisode();
        detailRepos = RepositoryModule.provideNovelDetail();
    }

    @Override
    protected Boolean task() {
        // Ids with no stored row are skipped, so three ids where one row is gone yield two beans.
        if (null != mIds) {
            for (long id : mIds) {
                ListBean novel = novelRepos.get(id);
                if (null == novel) {
                    continue;
                }

                mNovels.add(novel);
            }
        }

        // One shared setting is applied to every excluded novel: auto-complete off, cache size 0
        // and preload 0.
        CacheSetting cacheSetting = new CacheSetting();
        cacheSetting.setAutoComplete(false);
        cacheSetting.setCacheSize(0);
        cacheSetting.setCachePreload(0);

        String now = DateUtil.getDateString();

        List<String> listNo = new ArrayList<>(mNovels.size());
        for (ListBean novel : mNovels) {
            String ncode = novel.getNcode();

            // try-with-resources closes the cursor after either branch; a null cursor is accepted
            // here and falls through to the insert branch.
            try (Cursor cursor = novelRepos.getCursor(ncode)) {
                novel.clearState();
                novel.setCacheSetting(cacheSetting);
                novel.setRegistDatetime(now);
                novel.setDelFlg("2");
                novel.setBatchDatetime(null);

                // For a stored row, the update is written without notification, and then its
                // episodes and details from index 0 onward and its archive are deleted.
                if (null != cursor && cursor.moveToFirst()) {
                    novelRepos.updateWithoutNotify(novel, true);

                    episodeRepos.delete(ncode, 0);
                    detailRepos.deleteAfter(ncode, 0);
                    novelRepos.deleteArchive(ncode);
                } else {
                    novelRepos.put(novel);
                }
            }

            listNo.add(ncode);
        }

        String[] novelNo = new String[listNo.size()];
        listNo.toArray(novelNo);

        // Runs once, after the loop, with the ncodes of updated and newly inserted novels alike;
        // the notifications come after it, so observers see the finished state.
        detailRepos.insertNote(novelNo, mNote);

        RootModule.getContext().getContentResolver().notifyChange(SqlProvider.Contract.List.toNotificationUri(), null);
        RootModule.getContext().getContentResolver().notifyChange(Content.Contract.NovelInfoUpdated.toUri(), null);

        return true;
    }
}
