/*
 * Rebuilds the import list and fetches caches for it, returning the status string from spoil or
 * null. Which source supplies the list depends on which inputs are empty. With an empty url,
 * stored suggestions are used. With an empty nCodes, url is fetched. Otherwise ncodes are parsed
 * from nCodes. Unless appending, the import cache is cleared first. One HttpGet is created on
 * first use and passed to every repository call, so onCancelled can cancel the request in
 * progress.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.ImportCacheRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.SuggestRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.NarouApiManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/** 登録リストを更新＆キャッシュを取得するユースケース */
public class PutImportCacheUseCase extends Async<String> {
    /**
     * Maximum number of suggestions read when no URL is given.
     */
    private static final int LIMIT_SUGGEST = 100;

    public static Builder<String> with(String url, String nCodes, boolean isMixedApi, boolean isModeAppend) {
        return new Builder<>(new PutImportCacheUseCase(url, nCodes, isMixedApi, isModeAppend));
    }

    private final String url, nCodes;
    private final boolean isMixedApi, isModeAppend;
    private final ImportCacheRepository importCacheRepos;
    private final SuggestRepository suggestRepos;
    private final String fallbackUrl;
    private HttpGet httpGet;

    private PutImportCacheUseCase(String url, String nCodes, boolean isMixedApi, boolean isModeAppend) {
        this.url = url;
        this.nCodes = nCodes;
        this.isMixedApi = isMixedApi;
        this.isModeAppend = isModeAppend;
        importCacheRepos = RepositoryModule.provideImportCache();
        suggestRepos = RepositoryModule.provideSuggest();
        // Used only when url is empty and no suggestions are stored.
        fallbackUrl = RootModule.getContext().getString(R.string.suggestion_url_for_no_data);
    }

    @Override
    protected String task() {
        try {
            return doTask();
        } catch (IOException | URISyntaxException | JSONException | InterruptedException e) {
            return setThrowable(e);
        }
    }

    private String doTask() throws IOException, InterruptedException, URISyntaxException, JSONException {
        // In replace mode, the clear happens before any fetch or parsing.
        if (!isModeAppend) importCacheRepos.clear();
        // The header comes only from a non-empty url and is null otherwise.
        ListBean localHeader = TextUtils.isEmpty(url) ? null : NarouApiManager.getListBeanFromUrl(url);
        List<ListBean> cacheList = null;
        String status = null;
        Pair<List<ListBean>, String> pair = null;
        if (TextUtils.isEmpty(url)) {
            cacheList = suggestRepos.get(LIMIT_SUGGEST);
            // With no stored suggestions, fallbackUrl is fetched instead, with a null header since
            // url is empty.
            if (cacheList.isEmpty()) pair = importCacheRepos.spoil(fallbackUrl, localHeader, this::httpClient);
        } else if (TextUtils.isEmpty(nCodes)) {
            pair = importCacheRepos.spoil(url, localHeader, this::httpClient);
        } else {
            // Example: "n1234ab-_n5678cd" splits into two codes; the second has its leading
            // underscore stripped and gets type "1", the first gets "0", provided each passes
            // isNcode. Empty pieces and codes failing isNcode are dropped.
            String[] codes = nCodes.split("-");
            cacheList = new ArrayList<>(codes.length);
            for (String code : codes) {
                if (TextUtils.isEmpty(code)) continue;
                // 先頭の'_'は種別"1"の印
                boolean isRental = '_' == code.charAt(0);
                if (isRental) code = code.substring(1);
                if (ApiUtil.isNcode(code)) {
                    if (isRental)
                        cacheList.add(new ListBean(code, "1"));
                    else
                        cacheList.add(new ListBean(code, "0"));
                }
            }
        }
        // Only the spoil paths set a status; the suggestion and parsed-code paths return null.
        if (pair != null) {
            cacheList = pair.first;
            status = pair.second;
        }
        // An empty list stands in for a null one before caching.
        cacheList = CommonUtil.nvl(cacheList, Collections.emptyList());
        importCacheRepos.cache(cacheList, isMixedApi, localHeader, this::httpClient);
        return status;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Copied to a local, so the null check and cancel use the same reference.
        HttpGet httpGet = this.httpGet;
        if (httpGet != null) httpGet.cancel();
    }

    private HttpGet httpClient() {
        // Created on first call and reused by every later call in this instance.
        if (httpGet == null) httpGet = new HttpGet(true);
        return httpGet;
    }

}
