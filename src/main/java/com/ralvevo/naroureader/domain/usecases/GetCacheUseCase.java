/*
 * Produces a CacheState for one episode of a novel, either by reading local cache files only
 * (archive mode) or by the network path. The network path first checks a web cache repository,
 * downloads on a miss and stores the result, then formats the text into a cache file using the
 * viewer settings. with() wraps the use case in a Builder. task() chooses the path. onCancelled()
 * cancels any HTTP request that load() started.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.text.TextUtils;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.domain.repositories.EpisodeRepository;
import com.ralvevo.naroureader.domain.repositories.NovelDetailRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.WebCacheRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CacheManager;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.cache.Cache;
import com.ralvevo.naroureader.utils.cache.CacheFile;
import com.ralvevo.naroureader.utils.cache.CacheState;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;

public class GetCacheUseCase extends Async<CacheState> {
    private static final String TAG = "GetCacheUseCase";

    private final long sessionId;
    private final ListBean mNovel;
    private final int mNumber;
    private final boolean mUseArchive;
    private final EpisodeRepository episodeRepo;
    private final NovelDetailRepository detailRepo;
    private final WebCacheRepository novelCacheRepo;
    /**
     * Not final because it is assigned inside load() on the worker. It is read from onCancelled(),
     * and it stays null in archive mode.
     */
    private HttpGet mHttpGet;
    private final OkHttpClient mOkHttpClientForImage;

    public static Builder<CacheState> with(long sessionId, ListBean novel, int number, boolean useArchive, OkHttpClient okHttpClientForImage, WebCacheRepository novelCacheRepo) {
        return new Builder<>(new GetCacheUseCase(sessionId, novel, number, useArchive,
                                                 okHttpClientForImage, novelCacheRepo));
    }

    private GetCacheUseCase(long sessionId, ListBean novel, int number, boolean useArchive, OkHttpClient okHttpClientForImage, WebCacheRepository novelCacheRepo) {
        this.sessionId = sessionId;
        episodeRepo = RepositoryModule.provideEpisode();
        detailRepo = RepositoryModule.provideNovelDetail();
        this.novelCacheRepo = novelCacheRepo;
        // The novel is cloned so the worker reads its own copy of the ncode, dates and episode
        // count.
        this.mNovel = novel.clone();
        this.mNumber = number;
        this.mUseArchive = useArchive;
        this.mOkHttpClientForImage = okHttpClientForImage;
    }

    @Override
    protected String taskIdentifyKey() {
        // The key joins ncode and episode number, so episode 3 of novel "n1234ab" gives
        // "n1234ab:3".
        return mNovel.getNcode() + ":" + mNumber;
    }

    @Override
    protected CacheState task() {
        return mUseArchive ? loadFromArchive() : load();
    }

    private CacheState load() {
        final CacheState state = new CacheState();
        final String ncode = mNovel.getNcode();
        state.init(ncode, mNumber);

        // The cache key date comes from nested CommonUtil.nvl calls with the revision update time
        // first, the plain update time second and an empty string last.
        final String lastUpdateDate = CommonUtil.nvl(CommonUtil.nvl(mNovel.getRevisionUpdateDatetime(), mNovel.getUpdateDatetime()), "");

        // The stored text is looked up by session, key date, ncode and episode number.
        Cache cache = novelCacheRepo.getText(sessionId, lastUpdateDate, ncode, mNumber);
        mHttpGet = new HttpGet(mOkHttpClientForImage, true);

        // On a hit the text already counts as fetched and saved, so both flags are set and no
        // download happens.
        if (cache != null) {
            state.getTextState = true;
            state.saveTextState = true;
        }
        else {
            // On a miss the text is downloaded through mHttpGet, with progress recorded into
            // state.
            cache = CacheManager.loadCache(mNovel, mNumber, mHttpGet, state);
            if (cache != null) {
                try {
                    // The text is stored under the same key used for the lookup above, so the next
                    // call finds it.
                    novelCacheRepo.putText(sessionId, lastUpdateDate, ncode, mNumber, cache);
                    state.set('S', 'T');
                }
                catch (JSONException | IOException e) {
                    // A failed store is recorded in state, but the downloaded cache is still
                    // formatted below.
                    state.set('S', 'F');
                    state.error = e;
                }
            }
        }

        if (cache != null) {
            try (CacheFile cacheFile = CacheFile.obtain()) {
                cacheFile.init(mNovel.getNcode(), mNumber);

                GS gs = GS.gs();
                // The foreword and afterword settings are applied before cache.build() runs in the
                // next call.
                cache.setCondition(gs.isViewerShowForeword(), gs.isViewerShowAfterword());
                CacheManager.getCache(cache, cacheFile, mNovel.getAllNo(), cache.build(), state, cache.subtitle(), cache.chapter());
                state.cache = cache;
                // loadTextState reports whether the cache ended up formatted.
                state.loadTextState = cache.isFormatted();
            }
        }

        return state;
    }

    /**
     * Reads only local cache files, with no network. Episode metadata supplies the title and
     * chapter, and when the episode row is missing the title is empty and the chapter is null.
     */
    private CacheState loadFromArchive() {
        final CacheState state = new CacheState();
        final String ncode = mNovel.getNcode();

        final String chapter;
        final String title;
        NovelBean novelBean = episodeRepo.get(ncode, mNumber);
        if (novelBean != null) {
            chapter = detailRepo.getChapterTitle(ncode, novelBean.getChapter());
            title = novelBean.getSubtitle();
        }
        else {
            chapter = null;
            title = "";
        }

        try (CacheFile cacheFile = CacheFile.obtain()) {
            // The cache file is opened with the current compression setting, unlike load(), which
            // opens it without one.
            cacheFile.init(ncode, mNumber, GS.gs().getCacheCompress());
            state.init(ncode, mNumber);

            if (CacheManager.findCache(cacheFile.getFileExists(), state)) {
                Cache cache = getLocalCache(cacheFile, state, title, chapter);
                state.cache = cache;
                // The text only counts as loaded when the cached body is non-empty.
                state.loadTextState = !TextUtils.isEmpty(cache.body());
            }
            else {
                // When no cache file is found, a Cache that holds only the title and chapter still
                // lets the page show headings.
                state.cache = new Cache(title, chapter, null);
            }
        }

        return state;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The field is copied to a local so that the null check and cancel() use the same
        // reference.
        HttpGet httpGet = mHttpGet;
        if (httpGet != null) {
            httpGet.cancel();
        }
    }

    private Cache getLocalCache(CacheFile cacheFile, CacheState state, String title, String chapter) {
        // The two nulls mean there is no fetched cache or built text, so CacheManager reads from
        // cacheFile alone.
        return CacheManager.getCache(null, cacheFile, mNovel.getAllNo(), null, state, title, chapter);
    }
}
