/*
 * Fetches a novel's info page and stores the author's user id. The constructor captures the ncode
 * and info URL and prepares an HttpGet. task downloads the page, parses it into a throwaway
 * ListBean with NovelInfoParser, writes user_id to the novel row without notifying, and returns
 * the id. onCancelled also cancels the HTTP request.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.content.ContentValues;

import com.ralvevo.naroureader.NovelInfoParser;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.utils.ApiUtil;

import java.io.IOException;
import java.text.ParseException;

public class UpdateUserIDUseCase extends Async<String> {

    public static Async.Builder<String> with(ListBean listBean) {
        return new Async.Builder<>(new UpdateUserIDUseCase(listBean));
    }

    private final String nCode;
    private final String url;
    private final HttpGet httpGet;

    private UpdateUserIDUseCase(ListBean listBean) {
        nCode = listBean.getNcode();
        url = listBean.getInfoUrl();

        httpGet = new HttpGet(true);
        // R18の設定Cookieを追加する
        if (ApiUtil.isNovel18ByDiv(listBean.getDiv())) {
            httpGet.setCookieString("over18=yes;");
        }
    }

    @Override
    protected String task() {
        String html;
        String userId;
        try {
            html = httpGet.get(url);
            // An unsuccessful response leaves userId null, so nothing is written and the null
            // check below records the failure.
            if (httpGet.isSuccessful()) {
                ListBean listBean = new ListBean();
                NovelInfoParser.parse(listBean, html);
                userId = listBean.getUserId();

                updateUserID(userId);
            } else {
                userId = null;
            }
        } catch (IOException | InterruptedException | ParseException e) {
            // Network, interruption and parse errors return the value of setThrowable directly and
            // skip the null check.
            return setThrowable(e);
        }
        // A successful page that yields no id also ends up here, after updateUserID has already
        // run with that null. Null is returned after the throwable is set.
        if (null == userId) {
            setThrowable(new RuntimeException("failed to get user id"));
        }

        return userId;
    }

    private void updateUserID(String userId) {
        ContentValues values = new ContentValues(1);
        values.put("user_id", userId);
        RepositoryModule.provideNovel().updateWithoutNotify(nCode, values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After the base cancellation, this also cancels the HttpGet that task may be waiting on.
        httpGet.cancel();
    }
}
