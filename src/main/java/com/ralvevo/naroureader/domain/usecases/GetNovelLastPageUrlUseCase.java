/*
 * Runs in the background: downloads a novel's page, parses it, walks to its final episode and
 * returns that episode's chapter URL. getHtml fetches through an HttpGet kept in a field, so
 * onCancelled can cancel a request in flight. task then builds the URL from the bean and the last
 * episode number. Fetch and parse failures are recorded through setThrowable and give a null
 * result.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.text.TextUtils;

import com.ralvevo.naroureader.NovelHtmlObject;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.NarouApiManager;

import java.io.IOException;
import java.text.ParseException;

public class GetNovelLastPageUrlUseCase extends Async<String> {
    private final ListBean mListBean;
    /**
     * Assigned by getHtml during task and read by onCancelled, which copies it into a local before
     * the null check.
     */
    private HttpGet mHttpGet;

    public static Builder<String> with(ListBean listBean) {
        GetNovelLastPageUrlUseCase usecase = new GetNovelLastPageUrlUseCase(listBean);
        return new Builder<>(usecase);
    }

    private GetNovelLastPageUrlUseCase(final ListBean listBean) {
        // Keeps a clone of the bean rather than the caller's instance.
        mListBean = listBean.clone();
    }

    @Override
    protected String task() {
        String url = null;
        final NovelHtmlObject html = getHtml();
        if (html != null) {
            try {
                NovelHtmlObject.EpisodeFetcher fetcher = html.episodeFetcher();
                // Advances until moveNext returns false, so getEpisode below is read after the
                // last step.
                while (fetcher.moveNext()) {}
                NovelBean last = fetcher.getEpisode();
                url = NarouApiManager.getChapterUrl(mListBean, last.getNumber());
            } catch (ParseException e) {
                setThrowable(e);
            }
        }
        return url;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        final HttpGet httpGet = mHttpGet;
        if (httpGet != null) {
            httpGet.cancel();
        }
    }

    private NovelHtmlObject getHtml() {
        NovelHtmlObject obj = null;
        String url = mListBean.getUrl();
        String html = null;
        mHttpGet = new HttpGet(true);
        if (ApiUtil.isNovel18ByApiType(mListBean.getApiType())) {
            // For 18+ API types, the over18 cookie is set on the client before the request is
            // made.
            String cookie = "over18=yes;";
            mHttpGet.setCookieString(cookie);
        }
        try {
            html = mHttpGet.get(url);
            // A null or empty body leaves obj null without recording an error, so task also
            // returns null.
            if (!TextUtils.isEmpty(html)) {
                obj = new NovelHtmlObject(mListBean, html, mHttpGet.getActualUrl());
            }
        } catch (IOException | InterruptedException | ParseException e) {
            setThrowable(e);
        }
        return obj;
    }
}
