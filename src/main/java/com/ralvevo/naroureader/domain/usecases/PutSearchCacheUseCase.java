/*
 * Fills the search cache from an API request, either replacing or extending the existing entries,
 * and returns the count produced by repos.cache. The HttpGet is kept in a field so that cancelling
 * the task can abort a request in flight.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.SearchCacheRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.http.HttpGet;

import java.io.IOException;

import org.json.JSONException;

/**
 * 検索時のキャッシュデータ作成
 */
public class PutSearchCacheUseCase extends Async<Integer> {

    private HttpGet httpGet;

    private final SearchCacheRepository repos;
    private final String apiUrl;
    private final String apiType;
    private final String nCode;
    private final boolean isModeAppend;
    private final boolean isInstant;

    public static Builder<Integer> with(String apiUrl, String apiType, String nCode, boolean isModeAppend, boolean isInstant) {
        return new Builder<>(new PutSearchCacheUseCase(apiUrl, apiType, nCode, isModeAppend, isInstant));
    }

    private PutSearchCacheUseCase(String apiUrl, String apiType, String nCode, boolean isModeAppend, boolean isInstant) {
        this.repos = RepositoryModule.provideSearchCache();
        this.apiUrl = apiUrl;
        this.apiType = apiType;
        this.nCode = nCode;
        this.isModeAppend = isModeAppend;
        this.isInstant = isInstant;
    }

    @Override
    protected Integer task() {
        // Outside append mode, repos.clear(isInstant) empties the cache before anything is
        // fetched.
        if (!isModeAppend) {
            repos.clear(isInstant);
        }

        httpGet = new HttpGet(true);
        try {
            // The supplier hands the repository this same HttpGet instance, which is the one
            // onCancelled cancels.
            return repos.cache(apiUrl, apiType, nCode, isInstant, () -> httpGet);
        } catch (IOException | JSONException | InterruptedException e) {
            // Network, JSON and interruption failures are passed to setThrowable, and its return
            // value becomes the task result.
            return setThrowable(e);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // The field is copied to a local so the null check and cancel() act on the same reference.
        HttpGet httpGet = this.httpGet;
        if (null != httpGet) {
            httpGet.cancel();
        }
    }
}
