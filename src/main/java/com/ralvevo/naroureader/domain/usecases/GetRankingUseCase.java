/*
 * Runs in the background: refreshes a ranking cache when needed and then returns a CacheCursor
 * over it. task takes the current JST time and lets the repository decide whether to update the
 * ranking for rt, passing httpGet as a lazily created HTTP client. It then loads through the
 * loader and records the loader's error. The HttpGet field is shared with onCancelled, which
 * cancels both the loader and the request. Unlike the other cache tasks, the Builder gets an extra
 * true argument.
 */
package com.ralvevo.naroureader.domain.usecases;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.content.CacheCursor;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.RankingCacheRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.utils.DateUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;

public class GetRankingUseCase extends Async<CacheCursor> {
    private final RankingCacheRepository repos;
    private final CacheDataLoader loader;
    private final RankingType rt;
    /**
     * Created on the repository's first request for a client and reused for the rest of this
     * instance's life.
     */
    private HttpGet httpGet;

    public static Builder<CacheCursor> with(final RankingType rt, boolean followRemove) {
        GetRankingUseCase useCase = new GetRankingUseCase(rt, followRemove);
        return new Builder<>(useCase, true);
    }

    private GetRankingUseCase(final RankingType rt, boolean followRemove) {
        repos = RepositoryModule.provideRankingCache();
        loader = repos.provideLoader(rt, followRemove);
        this.rt = rt;
        notificationUriPairs = Arrays.asList(
                Pair.create(Content.Contract.Ranking.toUri(), Boolean.FALSE)
                , Pair.create(SqlProvider.Contract.List.toNotificationUri(), Boolean.TRUE)
                , Pair.create(SqlProvider.Contract.Excluded.toNotificationUri(), Boolean.TRUE)
                );
    }

    @Override
    protected CacheCursor task() {
        final Calendar timestamp = DateUtil.jstInstance();
        CacheCursor cursor = null;
        try {
            // The update runs before the load. If it throws, the load is skipped and the cursor
            // stays null.
            repos.updateRankingIfNeed(rt, timestamp, this::httpGet);
            cursor = loader.load();
            // Copies loader.error into the task's throwable after every load that is reached.
            setThrowable(loader.error);
        } catch (InterruptedException | IOException | JSONException e) {
            setThrowable(e);
        }
        return cursor;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        loader.cancel();
        final HttpGet httpGet = this.httpGet;
        if (httpGet != null) {
            httpGet.cancel();
        }
    }

    /**
     * The first call creates the client and later calls return the same one, so onCancelled
     * cancels the client actually in use.
     */
    private HttpGet httpGet() {
        if (httpGet == null) {
            httpGet = new HttpGet(true);
        }
        return httpGet;
    }
}
