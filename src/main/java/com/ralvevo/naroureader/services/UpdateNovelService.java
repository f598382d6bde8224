/*
 * Drains the persisted update queue one ServiceItem at a time inside a WorkManager worker, running
 * each item through a single shared UpdateManager and keeping a foreground notification current.
 * kickService either starts the unique work or, when a run is already active, interrupts it for a
 * more urgent priority. The import and enqueue helpers only hand work to use cases. update()
 * claims the static mCurrentTask slot under the class lock, then runs preUpdate, doUpdate and
 * postUpdate; its finally block releases the slot and resets sPriority and the cancel set.
 * cancel() records the work id in sIsCancelled before WorkManager stops the work, which lets
 * onStopped tell a user cancel from a system stop.
 */
package com.ralvevo.naroureader.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.UpdateStatus;
import com.ralvevo.naroureader.activities.NovelListActivity;
import com.ralvevo.naroureader.ads.BatchModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.PutDownloadQueueUseCase;
import com.ralvevo.naroureader.domain.usecases.PutNovelUseCase;
import com.ralvevo.naroureader.domain.usecases.PutUpdateQueueUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Then;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.receivers.CommonReceiver;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.UpdateManager;
import com.ralvevo.naroureader.utils.UpdateQueueUtil;
import com.ralvevo.naroureader.utils.WorkerUtil;
import com.ralvevo.naroureader.utils.notification.ChannelEnum;
import com.ralvevo.naroureader.utils.notification.NotificationHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class UpdateNovelService extends Worker {
    static final String TAG = "UpdateNovelService";
    /**
     * rejectResult asks for a retry while the run attempt count is below this value. After that, a
     * failed item that is not high priority is removed from the queue instead of being kept.
     */
    private static final int MAX_RUN_ATTEMPT_COUNT = 10;
    /**
     * Ids of work cancelled through cancel(), shared by every worker instance. It is read and
     * written under the class lock and emptied at the end of each update run.
     */
    private static final Set<UUID> sIsCancelled = new CopyOnWriteArraySet<>();
    /**
     * Priority of the item now being processed; a smaller number is more urgent. It starts at, and
     * is reset to, PRIORITY_MAX_LOW (1000), so a fresh run's first item always counts as a
     * priority change.
     */
    private static int sPriority = ServiceItem.PRIORITY_MAX_LOW;
    private final Handler mHandler;
    private final NotificationHelper mNotificationManager;
    private final NotificationCompat.Builder mBuilder;
    /**
     * The UpdateManager of the active run. It is non-null only between the claim and the finally
     * block in update(), and is guarded by the class lock. While it is set, a second update()
     * fails at once and kickService interrupts instead of enqueueing.
     */
    private static UpdateManager mCurrentTask;
    private boolean isCancelByUser;
    /**
     * Built in the constructor so getForegroundInfo has a value before doWork runs. It uses
     * notification id 102, the same id that is cancelled at the end of update().
     */
    private ForegroundInfo mForegroundInfo;
    private UpdateStatus mStatus;
    /**
     * Time of the last throttled progress notification, used by onProgress to space updates at
     * least 500 ms apart.
     */
    private long mProgressInterval;
    /**
     * Turned off for the rest of the run once setForegroundAsync throws or times out. Later
     * notifications then go straight to the notification manager.
     */
    private boolean isForeground = true;

    public UpdateNovelService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        RootModule.init(context);

        mHandler = new Handler(Looper.getMainLooper());
        mNotificationManager = NotificationHelper.from(context);

        // getId() ties the notification's content intent to this particular run.
        PendingIntent pendingIntent = CommonReceiver.cancelUpdateServicePendingIntent(context, getId());
        mBuilder = NotificationHelper.builder(context, ChannelEnum.Updating)
                .setSmallIcon(R.drawable.ic_stat_update)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(true);
        // On API 31 and up, FOREGROUND_SERVICE_IMMEDIATE shows the foreground notification without
        // the platform's display delay.
        if (Build.VERSION.SDK_INT >= 31) mBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        // Mark the Worker as important
        updateForegroundInfo(buildNotification(mBuilder, context.getString(R.string.update_started), null));
    }

    /**
     * Does nothing while FullBackupService runs. If a run is active, only a strictly smaller
     * priority number replaces sPriority and interrupts the current task. If mCurrentTask is set
     * but the worker is not reported running, it falls through and enqueues.
     */
    @SuppressWarnings("unused")
    public static synchronized void kickService(Context context, int priority, boolean callFromUser) {
        // Do not invoke if other services are running
        if (FullBackupService.isRunning(context)) return;

        // If my service is running, it sends an interrupt.
        if (mCurrentTask != null && UpdateNovelService.isRunning(context)) {
            // Example: the current item is Import, 100 + ordinal 1 = 101. A high-priority request
            // (0) interrupts it, while a DownloadCache request (106) returns with no effect.
            if (priority < sPriority) {
                // Only a higher priority interrupts it.
                sPriority = priority;
                mCurrentTask.interrupt();
            }
            return;
        }

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UpdateNovelService.class);
        // Runs not started by the user carry the AlarmWorker class name as a tag, which lets them
        // be found by that tag.
        if (!callFromUser) builder.addTag(AlarmWorker.class.getName());

        OneTimeWorkRequest request = builder.build();
        // Replace any previously scheduled work.
        WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Import novel or series.
     *
     * @param listBean the list bean
     * @param apiType  the api type
     */
    public static void importNovel(ListBean listBean, String apiType) {
        PutNovelUseCase.with(listBean, apiType).once();
    }

    /**
     * Imports novels.
     *
     * @param listBeans the list beans
     * @param apiType   the api type
     */
    public static void importNovels(List<ListBean> listBeans, String apiType) {
        importNovels(listBeans, apiType, null);
    }

    /**
     * Imports novels.
     *
     * @param listBeans the list beans
     * @param apiType   the api type
     * @param then      the then
     */
    public static void importNovels(List<ListBean> listBeans, String apiType, Then<Boolean> then) {
        // then may be null, as passed by the two-argument overload.
        PutNovelUseCase.with(listBeans, apiType)
                .then(then)
                .once();
    }

    /**
     * Import novels.
     *
     * @param nCodes the n code
     * @param apiType the api type
     */
    public static void importNovels(long[] nCodes, String apiType) {
        PutNovelUseCase.with(nCodes, apiType).once();
    }

    /**
     * Enqueue.
     *
     * @param isLowPriority whether the update is low priority
     */
    public static void enqueue(boolean isLowPriority) {
        PutUpdateQueueUseCase.with(isLowPriority).once();
    }

    /**
     * Enqueue.
     *
     * @param serviceItem the service item
     */
    public static void enqueue(ServiceItem serviceItem) {
        PutUpdateQueueUseCase.with(serviceItem, false).once();
    }

    /**
     * Enqueue.
     *
     * @param nCodes the n code
     * @param mode   the mode
     * @param uri    notification uri
     */
    public static void enqueue(long[] nCodes, ServiceItem.WorkMode mode, Uri uri) {
        PutUpdateQueueUseCase.with(nCodes, mode, uri).once();
    }

    public static boolean isRunning(Context context) {
        return WorkerUtil.isWorkerRunning(context, UpdateNovelService.class.getName(), false);
    }

    @NonNull
    @Override
    public Result doWork() {
        return update();
    }

    /**
     * cancel() adds the id before calling cancelWorkById, so a user cancel finds it here and sets
     * isCancelByUser, which makes doUpdate return success. Any other stop calls cancel() itself;
     * isCancelByUser stays false, so the stopped run ends through rejectResult.
     */
    @Override
    public void onStopped() {
        if (isCancelled()) {
            isCancelByUser = true;
            return;
        }
        cancel(getApplicationContext(), getId());
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        // Returns the notification most recently built by updateForegroundInfo.
        return mForegroundInfo;
    }

    private boolean shouldRetry() {
        // The count is 0 on the first run. Counts 0 through 9 allow a retry, so the run with count
        // 10, the eleventh, ends in failure.
        return getRunAttemptCount() < MAX_RUN_ATTEMPT_COUNT;
    }

    private Result rejectResult() {
        return shouldRetry() ? Result.retry() : Result.failure(WorkerUtil.buildData(null));
    }

    private Result update() {
        Context context = getApplicationContext();
        // A second worker that finds the slot taken returns failure before the try block, so the
        // finally block never clears the other run's slot.
        synchronized (UpdateNovelService.class) {
            if (mCurrentTask != null) {
                CommonUtil.log(this, "current task is not null", null);
                return Result.failure(WorkerUtil.buildData(null));
            }
            mCurrentTask = new UpdateManager(context, mAsyncCallback, getId());
        }
        Result result;
        try {
            // preUpdate blocks for up to 7 seconds on setForegroundAsync, so the worker is
            // foreground before any item is processed.
            preUpdate();
            result = doUpdate(mCurrentTask);
            // postUpdate runs before the queue is cleared, because finishNotification reads
            // UpdateQueueUtil.hasWholeCheck().
            postUpdate();
            // The queue is kept when the work will be retried.
            if (!(result instanceof Result.Retry)) clearCache();
        } catch (Exception e) {
            CommonUtil.log(this, "something wrong", e);
            // Any exception from the update steps becomes a retry or a failure, depending on the
            // run attempt count.
            result = rejectResult();
        } finally {
            sPriority = ServiceItem.PRIORITY_MAX_LOW;
            // This clears the whole set, not just this worker's id.
            resetCancelled();
            synchronized (UpdateNovelService.class) {
                mCurrentTask = null;
            }
            // Removes the progress notification, whether it was shown as the foreground
            // notification or through the plain notifier.
            mNotificationManager.cancel(102);
        }
        return result;
    }

    private void preUpdate() {
        showNotification(getApplicationContext().getString(R.string.update_started), null, true);
    }

    private void postUpdate() {
        finishNotification();
        // Content observers are told the run has ended, even after a cancel. The weekly batch
        // below is skipped when cancelled.
        getApplicationContext().getContentResolver().notifyChange(Content.Contract.UpdateServiceFinished.toUri(), null);

        if (isCancelled()) return;
        kickBatchIfNeed();
    }

    private void updateForegroundInfo(Notification notification) {
        mForegroundInfo = new ForegroundInfo(102, notification);
    }

    private void resetCancelled() {
        synchronized (UpdateNovelService.class) {
            sIsCancelled.clear();
        }
    }

    private boolean isCancelled() {
        synchronized (UpdateNovelService.class) {
            return sIsCancelled.contains(getId());
        }
    }

    /**
     * Worker code runs off the main thread, so the toast is posted to the main looper. Any failure
     * to post is ignored.
     */
    private void onCancelled() {
        try {
            mHandler.post(new MessageUtils.DisplayToast(getApplicationContext(), R.string.update_cancelled));
        } catch (Exception ignore) {
            // ignored
        }
    }

    /**
     * Processes queued items until the queue is empty, the work is stopped or cancelled,
     * or an item that is not high priority fails.
     *
     * To cancel, please call cancel.
     */
    private Result doUpdate(UpdateManager manager) {
        boolean doWork = true;
        while (doWork) {
            // Checked before each dequeue, so a stop or a cancel takes effect between items, never
            // in the middle of one.
            if (isStopped() || mStatus != null && mStatus.isCancelled()) {
                break;
            }
            ServiceItem item = dequeue();
            if (item == null) break;

            int old = sPriority;
            sPriority = item.getPriority();
            // A change of priority refreshes the notification using the status left over from the
            // previous item.
            if (old != sPriority) progressNotification(mStatus);

            // True if the item is a cache operation
            boolean isCacheWork = ServiceItem.PRIORITY_PROCESS_CACHE <= item.getPriority();

            // With PRIORITY_PROCESS_CACHE = 100 + 5 = 105, only non-high-priority DeleteCache,
            // DownloadCache, MakeCacheDownload and MakeCacheDelete items count as cache work.
            // Example: old is 104 (UpdateRanking) and the item is DownloadCache (106). The update
            // phase is finished and its queue cleared. The first item of a run sees old = 1000 and
            // never triggers this.
            if (isCacheWork && old < ServiceItem.PRIORITY_PROCESS_CACHE) {
                // If the previous queue is an update, we forcefully clear the queue.
                finishNotification();
                UpdateQueueUtil.clearUpdatingQueue();
            }

            // The status is rebuilt for each item, with the flag depending on whether the item is
            // cache work. Its current value is passed to manager.update, and this item's counts
            // are then added onto the new status.
            mStatus = UpdateQueueUtil.getTotalCost(null, !isCacheWork);
            ServiceResult current = manager.update(item, mStatus.getCurrent());
            mStatus.setUpdateCount(mStatus.getUpdateCount() + manager.getUpdateCount());
            mStatus.setNewCount(mStatus.getNewCount() + manager.getNewCount());
            // Success removes the item. Cancelled stops the loop and shows a toast only if the
            // worker was not stopped. Failed always removes a high-priority item and keeps
            // looping. A normal item is kept while retries remain, otherwise removed, and in both
            // cases the loop stops with an error.
            switch (current) {
                case Success:
                    UpdateQueueUtil.dequeue(item.getId());
                    break;
                case Cancelled:
                    mStatus.setCancelled(true);
                    doWork = false;
                    if (!isStopped()) onCancelled();
                    break;
                case Failed:
                    if ((item.isHighPriority() || !shouldRetry())) UpdateQueueUtil.dequeue(item.getId());
                    if (!item.isHighPriority()) {
                        mStatus.setError(true);
                        doWork = false;
                    }
                    break;
                default:
                    break;
            }
        }

        boolean isStopped = isStopped();
        // A user cancel ends in success even when the work was stopped or an item failed.
        // Otherwise a stop or an error leads to a retry or a failure.
        if (!isCancelByUser) {
            if (isStopped) return rejectResult();
            if (mStatus != null && mStatus.isError()) {
                return rejectResult();
            }
        }
        return Result.success(WorkerUtil.buildData(null));
    }

    /**
     * Static and synchronized, so pops share the class lock used by kickService and cancel.
     */
    private static synchronized ServiceItem dequeue() {
        return UpdateQueueUtil.pop();
    }

    /**
     * Clear cache.
     */
    private void clearCache() {
        // Remove every remaining item from the update queue.
        UpdateQueueUtil.clear(getApplicationContext());

        // With the status cleared, later onProgress callbacks return at their null check.
        mStatus = null;
    }

    private void showNotification(String title, String progress, boolean blocking) {
        // Notifications are skipped once the work is stopped. A blocking call waits up to 7
        // seconds for foreground promotion. A timeout or an exception falls back to a plain notify
        // on id 102.
        if (isStopped()) return;
        Notification notification = buildNotification(mBuilder, title, progress);
        updateForegroundInfo(notification);

        if (isForeground) {
            try {
                Future<Void> future = setForegroundAsync(mForegroundInfo);
                if (blocking) future.get(7, TimeUnit.SECONDS);
                return;
            } catch (Exception ignore) {
                // Fall back to a plain notification from now on.
                isForeground = false;
            }
        }
        mNotificationManager.notify(102, notification);
    }

    private Notification buildNotification(NotificationCompat.Builder builder, String title, String progress) {
        // Null texts become empty strings. The builder is shared and mutated, so each call
        // overwrites the title and text of the one before.
        if (title == null) title = "";
        if (progress == null) progress = "";
        return builder.setContentTitle(title)
                .setContentText(progress)
                .build();
    }

    /**
     * Progress notification.
     */
    private void progressNotification(UpdateStatus status) {
        if (status == null || status.isCancelled() || isStopped()) return;
        int res = status.getCurrentTask();
        // A resource id of 0 means no task text has been set yet, so nothing is shown.
        if (res == 0) return;
        Context context = getApplicationContext();
        showNotification(
                context.getString(res),
                context.getString(R.string.update_progress,
                        status.getProgress(),
                        status.getCurrentNovelTitle()
                ),
                false);
    }

    /**
     * Finish notification.
     */
    private void finishNotification() {
        // After a whole check, the last update time is stored unless the run was cancelled, and
        // NovelInfoUpdated observers are notified. The summary notification appears only when the
        // setting asks for it and there is at least one updated title or problematic novel.
        GS gs = GS.gs();
        Context context = getApplicationContext();

        boolean isWholeCheck = UpdateQueueUtil.hasWholeCheck();
        if (isWholeCheck) {
            if (!isCancelled()) {
                // A cancelled update does not count as the last update.
                gs.setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
            }
            context.getContentResolver().notifyChange(Content.Contract.NovelInfoUpdated.toUri(), null);
        }

        if (gs.needNotifyUpdate()) {
            NovelRepository repo = RepositoryModule.provideNovel();
            List<String> list = repo.getNotificationList(false);
            int problematic = repo.getProblematicCount();
            if (list.size() <= 0 && problematic <= 0) return;

            StringBuilder sb = new StringBuilder();
            for (String s : list) {
                sb.append(", ").append(s);
            }
            String title = context.getString(R.string.notification_channel_updated);
            // The titles are joined with a ", " prefix, which is then cut off. Example: ["A", "B"]
            // gives ", A, B", then "A, B". The body is null when the list is empty.
            String body = sb.length() > 0 ? sb.substring(2) : null;
            sb.setLength(0);
            if (!list.isEmpty()) sb.append(" ").append(context.getString(R.string.update_finished_status, list.size()));
            if (problematic > 0)
                sb.append(" ").append(context.getString(R.string.update_problematic_status, problematic));
            // The early return above guarantees that at least one part was appended, so dropping
            // the leading space never runs on an empty builder.
            String summary = sb.substring(1);

            Intent intent = new Intent(context, NovelListActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pendingIntent = CommonReceiver.activityPendingIntent(context, intent);
            PendingIntent receiverIntent = CommonReceiver.pendingIntent(context, 201);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(body)
                    .setSummaryText(summary);
            NotificationCompat.Builder builder = NotificationHelper.builder(context, ChannelEnum.Updated)
                    .setSmallIcon(R.drawable.ic_stat_update)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(receiverIntent)
                    .setOngoing(false)
                    .setContentTitle(title)
                    .setContentText(summary)
                    .setStyle(style);

            try {
                Notification notification = builder.build();
                // Id 101 keeps the summary separate from the progress notification (102), which is
                // cancelled when the run ends. Build or notify failures are ignored.
                mNotificationManager.notify(101, notification);
            } catch (Exception ignore) {
                // ignored
            }
        }
    }

    /**
     * Cancel.
     */
    public static void cancel(Context context, UUID id) {
        synchronized (UpdateNovelService.class) {
            // The UpdateManager and the download queue are cancelled only when the id matches the
            // active run. The id is recorded before cancelWorkById so that onStopped can find it.
            if (mCurrentTask != null && mCurrentTask.mWorkerID.equals(id)) {
                mCurrentTask.cancel();
                PutDownloadQueueUseCase.cancel();
            }
            // Register the cancellation before the work is cancelled
            sIsCancelled.add(id);
        }
        WorkManager.getInstance(context).cancelWorkById(id);
    }

    private void kickBatchIfNeed() {
        final GS gs = GS.gs();
        // Runs only after a run that was not cancelled. The batch date is recorded after the batch
        // has been started.
        if (gs.needWeeklyBatch()) {
            weeklyBatch();
            gs.setWeeklyBatchDate();
        }
    }

    private void weeklyBatch() {
        BatchModule.runWeekly();
        CleanupDataWorker.kick(getApplicationContext());
    }

    UpdateManager.Callback mAsyncCallback = new UpdateManager.Callback() {
        @Override
        public void onProgress(long progress, int resourceId, String title, boolean forced) {
            UpdateStatus status = mStatus;
            // Updates are dropped when no status exists or the status reports nothing new to show.
            if (status == null || !mStatus.needNotify(progress, title, resourceId)) return;

            mStatus.setCurrent(progress);
            mStatus.setCurrentNovelTitle(title);
            mStatus.setCurrentTask(resourceId);

            long current = System.currentTimeMillis();
            long interval = current - mProgressInterval;
            // Throttles to one notification per 500 ms unless forced. Example: the last update at
            // 1000 ms and a call at 1400 ms is skipped, while a call at 1600 ms is shown.
            if (forced || 500 < interval) {
                mProgressInterval = current;
                progressNotification(mStatus);
            }
        }
    };
}
