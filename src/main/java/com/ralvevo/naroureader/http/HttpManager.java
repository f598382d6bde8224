/*
 * Runs an OkHttp Call synchronously once its host's HttpInterval allows it. The call is
 * registered, polled every 100 ms until it holds the slot, then waits out any remaining interval
 * before executing. The finally block releases the slot and the queue entry whether execute
 * returns, throws, or the wait is cancelled.
 */
package com.ralvevo.naroureader.http;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * HttpInterval を使い、ホスト名ごとにアクセスの順番と間隔を制御して Call を実行するクラス
 */
class HttpManager {
    private static final String TAG = "HttpManager";

    private static final long SLEEP_TIME_AT_ONCE = 100; // ミリ秒

    static Response execute(Call call, String host, boolean isForUI) throws InterruptedException, IOException {
        final HttpInterval interval = HttpInterval.getInstance(host);

        boolean isCached = false;
        try {
            interval.registerToken(call, isForUI);

            while (true) {
                if (interval.isCallable(call))
                    break;

                // A cancel from HttpGet.cancel or from the interval's timeout ends the wait here.
                if (call.isCanceled())
                    throw new InterruptedException("http access was cancelled while waiting");

                SystemClock.sleep(SLEEP_TIME_AT_ONCE);
            }

            final long now = System.currentTimeMillis();
            final long nextApplyTime = interval.getNextApplyTime();
            // For example, now 1000 and nextApplyTime 1600 give a 600 ms wait; a time already
            // passed gives 0.
            final long waitTime = (now < nextApplyTime) ? nextApplyTime - now : 0;
            sleep(waitTime, call);

            interval.begin();
            final Response response = call.execute();

            final boolean onlyIfCached = call.request().cacheControl().onlyIfCached();
            // Responses served from cache, or requested as only-if-cached, do not start a new
            // interval.
            isCached = (response.cacheResponse() != null) || onlyIfCached;
            return response;
        } finally {
            // If execute throws, isCached stays false so the interval still applies; end does
            // nothing if the call never held the slot.
            interval.end(call, isCached);
            interval.unregisterToken(call, isForUI);
        }
    }

    private static void sleep(long waitTime, Call call) throws InterruptedException {
        while (true) {
            // Sleeps in slices of at most 100 ms so a cancel is noticed quickly; 250 ms runs as
            // 100, 100, then 50.
            final long sleepTime = Math.min(waitTime, SLEEP_TIME_AT_ONCE);
            if (0 >= sleepTime)
                break;

            if (call.isCanceled())
                throw new InterruptedException("http access was cancelled while sleeping");

            waitTime -= sleepTime;
            SystemClock.sleep(sleepTime);
        }
    }
}
