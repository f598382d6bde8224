/*
 * Small WorkManager helpers: one reports whether work with a given tag is running, or optionally
 * enqueued, and the other turns an optional Data builder into Data.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WorkerUtil {

    /**
     * Waits at most 100 ms for the work list. A RUNNING state always counts; ENQUEUED counts only
     * when enqueued is true. On timeout, interruption or failure it returns false and cancels the
     * pending lookup.
     */
    public static boolean isWorkerRunning(Context context, String tag, boolean enqueued) {
        boolean isRunning;
        Future<?> future = null;
        try {
            future = WorkManager.getInstance(context).getWorkInfosByTag(tag);
            List<WorkInfo> infos = (List<WorkInfo>) future.get(100, TimeUnit.MILLISECONDS);
            isRunning = false;
            for (WorkInfo info : infos) {
                WorkInfo.State state = info.getState();
                if (WorkInfo.State.RUNNING == state ||
                    enqueued && WorkInfo.State.ENQUEUED == state) {
                    isRunning = true;
                    break;
                }
            }
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            isRunning = false;
            try {
                future.cancel(true);
            } catch (Exception ignored) {
            }
        }

        return isRunning;
    }

    /**
     * A null builder yields Data.EMPTY instead of an exception.
     */
    public static Data buildData(Data.Builder builder) {
        if (null == builder) {
            return Data.EMPTY;
        }
        return builder.build();
    }

    public static void logWorkState(ListenableFuture<List<WorkInfo>> future,
        String logTag) {
    }

}
