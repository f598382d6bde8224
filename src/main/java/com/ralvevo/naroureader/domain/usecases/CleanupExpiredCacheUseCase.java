/*
 * Asynchronous task that prunes cached page text in two independent passes. The first clears by
 * the current session id; the second clears by the current novel's revision update time and ncode.
 * Each pass is skipped when its inputs are missing, and the task always reports true.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.text.TextUtils;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.WebCacheRepository;
import com.ralvevo.naroureader.domain.usecases.async.Async;

import java.util.concurrent.TimeUnit;

public class CleanupExpiredCacheUseCase extends Async<Boolean> {
    private static final long FILE_CACHE_KEEP_ALIVE_MILLS = TimeUnit.DAYS.toMillis(7);

    private final long currentSessionId;
    private final String latestUpdatedAt;
    private final String nCode;
    private final WebCacheRepository webCacheRepo;

    public static Async.Builder<Boolean> with(long currentSessionId, ListBean currentNovel, WebCacheRepository webCacheRepo) {
        return new Async.Builder<>(new CleanupExpiredCacheUseCase(currentSessionId, currentNovel, webCacheRepo));
    }

    /**
     * A null novel leaves both the update time and the ncode null, which makes the per-novel pass
     * do nothing.
     */
    private CleanupExpiredCacheUseCase(long currentSessionId, ListBean currentNovel, WebCacheRepository webCacheRepo) {
        this.currentSessionId = currentSessionId;
        if (currentNovel != null) {
            latestUpdatedAt = currentNovel.getRevisionUpdateDatetime();
            nCode = currentNovel.getNcode();
        } else {
            latestUpdatedAt = null;
            nCode = null;
        }

        this.webCacheRepo = webCacheRepo;
    }

    @Override
    protected Boolean task() {
        cleanupTextCache();
        cleanupTextCache(latestUpdatedAt, nCode);
        return true;
    }

    private void cleanupTextCache() {
        // Zero or negative session ids are treated as absent, so clearOldText is never called with
        // them.
        if (currentSessionId <= 0) return;
        webCacheRepo.clearOldText(currentSessionId);
    }

    private void cleanupTextCache(String latestUpdatedAt, String nCode) {
        if (TextUtils.isEmpty(latestUpdatedAt)) return;
        // Both values must be non-empty; either one empty skips the per-novel pass.
        if (TextUtils.isEmpty(nCode)) return;
        webCacheRepo.clearOldText(latestUpdatedAt, nCode);
    }
}
