/*
 * Gives each host name one shared instance that lets only one request to that host run at a time.
 * Callers register their Call as a token in a UI or background queue, poll isCallable until it
 * grants them the current slot, bracket the request with begin and end, then unregister. After a
 * non-cached request ends, the next may start only INTERVAL milliseconds later. Each poll cancels
 * the first token of each queue once the running request has lasted longer than TIMEOUT.
 */
package com.ralvevo.naroureader.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;

/**
 * ホスト名ごとに HTTP アクセスを管理、最後のアクセス完了からの時間を評価するクラス
 */
class HttpInterval {
    private static final long INTERVAL = 1500; // ミリ秒, キャッシュ処理においてはこれは考慮されない
    private static final long TIMEOUT = 7000;  // ミリ秒

    /**
     * Entries are never removed, so one instance exists per distinct host for the life of the
     * process.
     */
    private static final Map<String, HttpInterval> sInstances = new ConcurrentHashMap<>();

    private Call mCurrentCall;
    private final List<Call> bgTokens = new ArrayList<>();
    private final List<Call> uiTokens = new ArrayList<>();

    private long beginTime;
    private long nextApplyTime;

    /**
     * The class lock keeps two threads from creating separate instances for the same host.
     */
    static synchronized HttpInterval getInstance(String host) {
        HttpInterval instance = sInstances.get(host);
        if (instance == null) {
            instance = new HttpInterval();
            sInstances.put(host, instance);
        }

        return instance;
    }

    synchronized void registerToken(Call call, boolean isForUI) {
        if (isForUI)
            uiTokens.add(call);
        else
            bgTokens.add(call);
    }

    synchronized void unregisterToken(Call call, boolean isForUI) {
        if (call != null) {
            if (isForUI)
                uiTokens.remove(call);
            else
                bgTokens.remove(call);
        }
    }

    /**
     * Combined position with UI tokens first; with two UI tokens, a background token at index 1
     * gives 3. Returns -1 when absent.
     */
    private synchronized int indexOf(Call token) {
        int index = uiTokens.indexOf(token);
        if (0 <= index)
            return index;

        index = bgTokens.indexOf(token);
        return (0 <= index) ? index + uiTokens.size() : index;
    }

    synchronized long getNextApplyTime() {
        return nextApplyTime;
    }

    synchronized void begin() {
        beginTime = System.currentTimeMillis();
    }

    /**
     * Acts only for the call holding the slot; a cached request leaves nextApplyTime unchanged, so
     * the next request is not delayed.
     */
    synchronized void end(Call token, boolean isCached) {
        if ((mCurrentCall != null) && mCurrentCall.equals(token)) {
            beginTime = 0;

            if (!isCached) {
                nextApplyTime = System.currentTimeMillis() + INTERVAL;
            }

            mCurrentCall = null;
        }
    }

    private synchronized void poll() {
        final long responseTime = System.currentTimeMillis() - beginTime;
        cancelTimeout(uiTokens, responseTime);
        cancelTimeout(bgTokens, responseTime);
    }

    private synchronized void cancelTimeout(List<Call> tokenList, long responseTime) {
        if (tokenList.isEmpty())
            return;

        // beginTime above 0 means a request began and has not ended; for example, one begun 8000
        // ms ago exceeds 7000 and the first token is cancelled.
        if ((0 < beginTime) && (TIMEOUT < responseTime)) {
            final Call token = tokenList.get(0);
            if (!token.isCanceled()) {
                token.cancel();
            }
        }
    }

    synchronized boolean isCallable(Call call) {
        poll();

        // Granted only when no call holds the slot and the position is not positive; index 0 means
        // first in the UI queue, or first in the background queue when the UI queue is empty.
        if ((mCurrentCall != null) || (0< indexOf(call)))
            return false;

        mCurrentCall = call;
        return true;
    }
}
