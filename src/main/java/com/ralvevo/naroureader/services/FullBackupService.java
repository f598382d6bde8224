/*
 * Runs a WorkManager job that, depending on its input mode, does one of three things: zips the
 * app's root directory into a document URI, restores that directory and the database from such a
 * zip, or deletes everything under a given directory. kick refuses to start while this worker or
 * UpdateNovelService is active; otherwise it enqueues one unique request carrying the URI and
 * mode. The constructor builds the ongoing notification and ForegroundInfo from the mode, and
 * doWork dispatches to backup, restore or clear. Each of those runs preWork, then a do-step that
 * records mResult and mErrorMessage, then a post-step that turns them into a final notification.
 * Cancellation travels through the static sIsCanceled flag, which cancel and onStopped set and
 * requireNotCanceled polls inside the long loops.
 */
package com.ralvevo.naroureader.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.interfaces.Checker;
import com.ralvevo.naroureader.receivers.CommonReceiver;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DbManager;
import com.ralvevo.naroureader.utils.Lock;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.WorkerUtil;
import com.ralvevo.naroureader.utils.notification.ChannelEnum;
import com.ralvevo.naroureader.utils.notification.NotificationHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FullBackupService extends Worker {
    private static final String TAG = "FullBackupService";

    /**
     * Names of the database dumps in the root directory. Backup writes DB_PRIMARY before zipping,
     * and restore prefers DB_PRIMARY and falls back to DB_SECONDARY.
     */
    private static final String DB_PRIMARY = "reader_full.bak";
    private static final String DB_SECONDARY = "reader.bak";

    /**
     * Mode codes passed as KEY_MODE. The mode is also the id of the ongoing notification, so each
     * run's notifications are keyed by its mode.
     */
    public static final int MODE_BACKUP = 10300;
    public static final int MODE_RESTORE = 10400;
    public static final int MODE_CLEAR = 10500;

    /**
     * Offsets added to the mode-based id in notifyFinished, so the final notification never reuses
     * the ongoing one's id. For example, a failed backup is posted under 10300 + 2 = 10302.
     */
    private static final int NOTIFICATION_ID_SUCCEEDED = 1;
    private static final int NOTIFICATION_ID_FAILED = 2;

    /**
     * Static so cancel() can set it without a worker instance. doWork clears it before
     * dispatching, and requireNotCanceled reads it between files and inside copy loops.
     */
    private static final AtomicBoolean sIsCanceled = new AtomicBoolean();

    private final Handler mHandler;
    private final NotificationHelper mNotificationManager;
    /**
     * Mode read from the input data. It doubles as the id of the ongoing notification and of the
     * ForegroundInfo.
     */
    private final int notificationID;

    private ForegroundInfo mForegroundInfo;

    /**
     * Outcome read by the post-steps. doWork starts it as Failed; only a completed zip, a
     * successful database restore or a finished clear set Success, and an InterruptedException
     * sets Cancelled.
     */
    private ServiceResult mResult;
    /**
     * Text of the final notification. Even on success, a non-null value such as a partial-delete
     * warning switches the icon to the error icon.
     */
    private String mErrorMessage = null;
    /**
     * Filter on root-relative paths, built in doWork. Both zipDirectory and unzip consult it, so
     * only mAllowedFiles names and the cache, fonts and autobackup subtrees are archived or
     * restored.
     */
    private Checker<String> checker;
    private NotificationCompat.Builder mBuilder;

    /**
     * Title, progress and message id of the last built notification. updateProgress compares
     * against them to skip reposting an unchanged notification.
     */
    private String mCurrentTitle = "";
    private int mProgress;
    private int mCurrentMsgID;
    // Cleared by onStopped when the system stops the worker; otherwise a cancel comes from cancel().
    private boolean isCancelByUser = true;

    /**
     * Reads the mode and prepares the ongoing notification before doWork runs. For an unknown mode
     * it returns early, leaving mBuilder and mForegroundInfo null.
     */
    public FullBackupService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        RootModule.init(context);

        mHandler = new Handler(Looper.getMainLooper());
        mNotificationManager = NotificationHelper.from(context);
        notificationID = getInputData().getInt("KEY_MODE" ,0);
        ChannelEnum channel;
        String title;
        String text = null;
        int icon;

        switch (notificationID) {
            case MODE_BACKUP: {
                channel = ChannelEnum.FullBackup;
                title = context.getString(R.string.full_backup);
                // The backup text is formatted with a percentage that starts at 0; clear has no
                // initial text.
                text = context.getString(R.string.full_backup_on_going,0);
                icon = R.drawable.ic_stat_save;
                break;
            }
            case MODE_RESTORE: {
                channel = ChannelEnum.FullRestore;
                title = context.getString(R.string.full_restore);
                text = context.getString(R.string.full_restore_on_going);
                icon = R.drawable.ic_stat_restore;
                break;
            }
            case MODE_CLEAR: {
                channel = ChannelEnum.DataClear;
                title = context.getString(R.string.data_clear);
                icon = R.drawable.ic_stat_clear;
                break;
            }
            default: return;
        }

        // Tapping the notification fires a broadcast for this work id, which is the user's route
        // to cancelling the run.
        PendingIntent cancelIntent = CommonReceiver.cancelFullBackupPendingIntent(getApplicationContext(),getId());

        mBuilder = NotificationHelper.builder(context, channel)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(cancelIntent)
                .setProgress(100, 0, false);

        // On Android 12 and later, asks for the foreground notification to show at once rather
        // than after the system's delay.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            mBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }
        Notification notification = buildNotification(mBuilder, title, text, 0);
        updateForegroundInfo(notification);
    }

    /**
     * Entry point from the UI. While this worker or UpdateNovelService is running it only shows a
     * dialog, and for a backup it also deletes the destination the caller already created so no
     * empty file stays behind. synchronized serializes calls to kick within the process.
     */
    public static synchronized void kick(@NonNull Context context, @Nullable Uri path, int mode) {
        if (isRunning(context)) {
            if (MODE_BACKUP == mode) {
                deleteTarget(context, path);
            }
            showMessageDialog(context,R.string.confirmation,R.string.full_backup_is_running_message);
            return;
        } else if (UpdateNovelService.isRunning(context)) {
            if (MODE_BACKUP == mode) {
                deleteTarget(context, path);
            }
            showMessageDialog(context,R.string.confirmation,R.string.pref_novel_data_restore_failed_service);
            return;
        }

        // The URI travels as a string and is parsed back in doWork; the mode both selects the
        // operation and names the notification.
        Data data = new Data.Builder()
                .putString("KEY_ITEM", path.toString())
                .putInt("KEY_MODE", mode)
                .build();

        Constraints constraints = new Constraints.Builder()
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FullBackupService.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();

        // REPLACE under a fixed unique name means a new request replaces any pending or running
        // one of this name.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "FullBackupService",
                ExistingWorkPolicy.REPLACE,
                request
        );

        switch (mode) {
            case MODE_BACKUP: {
                MessageUtils.showToast(context, R.string.full_backup_start_message);
                break;
            }
            case MODE_RESTORE: {
                MessageUtils.showToast(context, R.string.full_restore_start_message);
                break;
            }
            case MODE_CLEAR: {
                MessageUtils.showToast(context, R.string.data_clear_start_message);
            }
        }
    }

    /**
     * Sets the shared flag first, so running loops throw and the do-step records Cancelled, then
     * asks WorkManager to stop the work. onStopped reads the same flag to tell this path from a
     * system stop.
     */
    public static void cancel(Context context, UUID id) {
        sIsCanceled.set(true);
        WorkManager.getInstance(context).cancelWorkById(id);
    }

    private static void showMessageDialog(Context context, int title, int message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok,null)
                .show();
    }

    /**
     * Removes a destination document created for the backup. A null path is skipped and any
     * failure is swallowed, since this is only cleanup.
     */
    private static void deleteTarget(Context context, Uri path) {
        if (path == null) {
            return;
        }

        try {
            DocumentsContract.deleteDocument(context.getContentResolver(), path);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * kick uses this check to block a second concurrent run.
     */
    public static boolean isRunning(Context context) {
        return WorkerUtil.isWorkerRunning(context,FullBackupService.class.getName(),true);
    }

    /**
     * Stores the info under the mode-based id; preWork promotes the worker with it through
     * getForegroundInfo.
     */
    private void updateForegroundInfo(Notification notification) {
        mForegroundInfo = new ForegroundInfo(notificationID, notification);
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        return mForegroundInfo;
    }

    @NonNull
    @Override
    public Result doWork() {
        // The do-steps catch their own errors, so a failed operation still usually ends in
        // Result.success. Its outcome reaches the user only through the final notification.
        int mode;
        String uri;
        Data data = getInputData();
        uri = data.getString("KEY_ITEM");
        mode = data.getInt("KEY_MODE", 0);

        Uri path = null;
        if (uri != null) {
            path = Uri.parse(uri);
        }

        SystemClock.elapsedRealtime();
        Context context = getApplicationContext();
        try {
            if (!checkPreWork(context)) {
                // The backup destination was created before enqueueing, so it is deleted when the
                // run is refused.
                if (MODE_BACKUP == mode) {
                    deleteTarget(context, path);
                }
                return Result.failure(WorkerUtil.buildData(null));
            }

            mResult = ServiceResult.Failed;
            // Reset here because the flag is static and may still hold true from an earlier
            // cancelled run.
            sIsCanceled.set(false);
            mErrorMessage = null;
            // Each prefix ends in the separator. With a directory name d, the path d/a.png passes
            // but dx/a.png does not, and neither does the bare entry d for the directory itself.
            checker = new Checker<String>() {
                final String cache = context.getString(R.string.directory_name_cache) + File.separator;
                final String fonts = context.getString(R.string.directory_name_fonts) + File.separator;
                final String auto = context.getString(R.string.directory_name_autobackup) + File.separator;

                @Override
                public boolean isAllowed(@NonNull String path) {
                    return mAllowedFiles.contains(path) ||
                            path.startsWith(cache) ||
                            path.startsWith(fonts) ||
                            path.startsWith(auto);
                }
            };

            switch (mode) {
                case MODE_BACKUP: {
                    backup(path);
                    break;
                }
                case MODE_RESTORE: {
                    restore(path);
                    break;
                }
                case MODE_CLEAR: {
                    clear(path);
                    break;
                }
            }

            return Result.success(WorkerUtil.buildData(null));
        } catch (Exception e) {
            CommonUtil.log(this, "unknown error", e);
            return Result.failure(WorkerUtil.buildData(null));
        }
    }

    /**
     * Runs when WorkManager stops the work. If the flag is already set, the stop came from
     * cancel() and counts as a user cancel. Otherwise the system stopped the work, so
     * isCancelByUser is cleared and cancel() sets the flag, which makes the loops end as Cancelled
     * and the post-step report a stop.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        if (sIsCanceled.get()) {
            isCancelByUser = true;
        } else {
            isCancelByUser = false;
            cancel(getApplicationContext(),getId());
        }
    }

    /**
     * Refuses to run alongside UpdateNovelService, which works on the same data; the toast is
     * posted to the main thread.
     */
    private boolean checkPreWork(Context context) {
        //同時実行: ダメ
        if (UpdateNovelService.isRunning(context)) {
            showToast(R.string.pref_novel_data_restore_failed_service);
            return false;
        }
        return true;
    }

    /**
     * Promotes the worker to a foreground service with the prepared notification and blocks until
     * that is done. Any failure is ignored, and the work then continues in the background.
     */
    private void preWork() {
        try {
            setForegroundAsync(getForegroundInfo()).get();
        } catch (Throwable t) {
            //nop
        }
    }

    /**
     * Toasts need the main looper, so the display is posted through mHandler from the worker
     * thread.
     */
    private void showToast(int messageID) {
        try {
            mHandler.post(new MessageUtils.DisplayToast(getApplicationContext(),messageID));
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * postBackup runs in finally, so the final notification and removal of a failed target happen
     * even when doBackup throws something it doesn't catch.
     */
    private void backup(@NonNull Uri target) {
        try {
            preWork();
            doBackup(target);
        } catch (Exception e) {
            CommonUtil.log(this, "full backup error", e);
        } finally {
            postBackup(target);
        }
    }

    /**
     * postRestore runs in finally, so a final notification follows even an exception doRestore
     * doesn't handle.
     */
    private void restore(@NonNull Uri zipPath) {
        try {
            preWork();
            doRestore(zipPath);
        } catch (Exception e) {
            CommonUtil.log(this, "full restore error", e);
        } finally {
            postRestore();
        }
    }

    /**
     * postClear runs in finally, so the user always gets a final notification or toast.
     */
    private void clear(@NonNull Uri rootPath) {
        try {
            preWork();
            doClear(rootPath);
        } catch (Exception e) {
            CommonUtil.log(this, "data clear error", e);
        } finally {
            postClear();
        }
    }

    //region util
    private void requireNotCanceled() throws InterruptedException {
        // Turns the shared flag into an InterruptedException, so a loop at any depth unwinds to
        // the do-step, which maps it to Cancelled.
        if (sIsCanceled.get()) {
            throw new InterruptedException("canceled");
        }
    }
    //endregion

    //region notify
    private Notification buildNotification(@NonNull NotificationCompat.Builder builder, String title, String message, int progress) {
        // Records title and progress so updateProgress can reuse the title and detect changes. A
        // progress of 0 or less leaves the builder's bar untouched, which is why notifyFinished
        // passes -1 to get a final notification without a bar.
        mCurrentTitle = title != null ? title : "";
        mProgress = progress;

        if (progress > 0) {
            builder.setProgress(100, progress,false);
        }
        builder.setContentTitle(mCurrentTitle);
        builder.setContentText(message);
        return builder.build();
    }

    /**
     * Posts only when the message or percentage changed. For example, a 1000-file loop calls this
     * 1000 times but can post at most 100 distinct values per message, and the other calls return
     * false.
     */
    private boolean updateProgress(int messageID, int progress) {
        if (messageID != mCurrentMsgID ||
                mProgress != progress) {
            mCurrentMsgID = messageID;
            Notification n = buildNotification(mBuilder, mCurrentTitle,
                    getApplicationContext().getString(messageID,progress), progress);
            mNotificationManager.notify(notificationID, n);
            return true;
        }
        return false;
    }

    /**
     * Replaces the ongoing notification with a fresh, dismissible one. The old id is cancelled and
     * the result is posted under ID plus offset, for example 10400 + 1 = 10401 for a successful
     * restore.
     */
    private void notifyFinished(ChannelEnum channel,int ID,int offset, String title, String text, int icon) {
        NotificationCompat.Builder builder = NotificationHelper.builder(getApplicationContext(), channel)
                .setSmallIcon(icon)
                .setOngoing(false)
                .setAutoCancel(true);

        Notification notification = buildNotification(builder, title, text, -1);
        mNotificationManager.cancel(ID);
        mNotificationManager.notify(ID+offset, notification);
    }

    /**
     * Picks the success title for the channel. mErrorMessage, if set, is shown as the text and
     * turns the icon to the error icon.
     */
    private void notifySucceeded(ChannelEnum channel) {
        String title;
        Context context = getApplicationContext();

        switch (channel) {
            case FullBackup: {
                title = context.getString(R.string.full_backup_success);
                break;
            }
            case FullRestore: {
                title = context.getString(R.string.full_restore_success);
                break;
            }
            case DataClear: {
                title = context.getString(R.string.data_clear_success);
                break;
            }
            default: return;
        }

        notifyFinished(channel, notificationID, NOTIFICATION_ID_SUCCEEDED, title, mErrorMessage,
                mErrorMessage == null ? R.drawable.ic_stat_done : R.drawable.ic_stat_error);
    }

    /**
     * Picks the failure title for the channel; the post-step has already put a reason into
     * mErrorMessage.
     */
    private void notifyFailed(ChannelEnum channel) {
        String title;
        Context context = getApplicationContext();

        switch (channel) {
            case FullBackup: {
                title = context.getString(R.string.full_backup_failed);
                break;
            }
            case FullRestore: {
                title = context.getString(R.string.full_restore_failed);
                break;
            }
            case DataClear: {
                title = context.getString(R.string.data_clear_failed);
                break;
            }
            default: return;
        }

        notifyFinished(channel, notificationID, NOTIFICATION_ID_FAILED, title, mErrorMessage, R.drawable.ic_stat_error);
    }
    //endregion

    //region backup
    private boolean isErrorNoSpace(FileNotFoundException e) {
        // An open failure that wraps a system error carries it in the cause's message, and ENOSPC
        // there means the device is full.
        final Throwable cause = e.getCause();

        if (cause == null) {
            return false;
        }

        String message = cause.getMessage();

        return message != null && message.contains("ENOSPC");
    }

    /**
     * Turns the outcome into feedback. Success pushes the bar to 100 before the final
     * notification, a user cancel only toasts and removes the ongoing notification, and a system
     * stop is reported as a failure with a stopped message.
     */
    private void postBackup(Uri target) {
        Context context = getApplicationContext();

        switch (mResult) {
            case Success: {
                updateProgress(R.string.full_backup_on_going,100);
                notifySucceeded(ChannelEnum.FullBackup);
                break;
            }
            case Failed: {
                if (mErrorMessage == null) {
                    mErrorMessage = context.getString(R.string.unknown_error_message);
                }
                notifyFailed(ChannelEnum.FullBackup);
                break;
            }
            case Cancelled: {
                if (isCancelByUser) {
                    showToast(R.string.full_backup_canceled);
                    mNotificationManager.cancel(MODE_BACKUP);
                } else {
                    mErrorMessage = context.getString(R.string.full_backup_stopped);
                    notifyFailed(ChannelEnum.FullBackup);
                }
                break;
            }
        }

        // Any result other than Success deletes the partly written destination document.
        if (ServiceResult.Success != mResult) {
            deleteTarget(context,target);
        }
    }

    /**
     * Opens the destination and zips the root directory into it; try-with-resources closes the
     * stream before the catches run. Errors only set mErrorMessage and leave mResult at Failed, as
     * do the early returns for a null target or a missing root.
     */
    private void doBackup(Uri target) {
        Context context = getApplicationContext();

        if (target == null) {
            mErrorMessage = context.getString(R.string.unknown_error_message);
            return;
        }

        try {
            try (OutputStream stream = context.getContentResolver().openOutputStream(target)){
                File rootPath = GS.gs().getRootDir();
                if (null == rootPath) {
                    mErrorMessage = context.getString(R.string.full_backup_root_dir_not_found_message);
                    return;
                }
                zipDirectory(stream, rootPath);

                // Reached only after zipDirectory wrote every entry without throwing.
                mResult = ServiceResult.Success;
            }
        } catch (FileNotFoundException e) {
            if (isErrorNoSpace(e)) {
                mErrorMessage = context.getString(R.string.no_space_left_on_device_message);
            } else {
                mErrorMessage = context.getString(R.string.full_backup_file_not_found_message);
                CommonUtil.log(this, mErrorMessage, e);
            }
        } catch (IOException e) {
            mErrorMessage = context.getString(R.string.full_backup_io_error_message);
            CommonUtil.log(this, mErrorMessage, e);
        } catch (InterruptedException e) {
            mResult = ServiceResult.Cancelled;
        }
    }

    /**
     * Dumps the database into DB_PRIMARY inside the root first, so the archive holds a current
     * copy. It then lists the whole tree and writes each allowed path as an entry relative to the
     * root, with a trailing slash for directories.
     */
    public void zipDirectory(OutputStream stream, File zipPath) throws IOException, InterruptedException {
        // One 64 KiB buffer, reused for every file copy.
        final byte[] buffer = new byte[0x10000];
        Context context = getApplicationContext();

        try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(stream))) {
            int result = DbManager.backupDatabase(context, Uri.fromFile(new File(zipPath, DB_PRIMARY)));

            // backupDatabase returns a string resource id. Anything other than backup_success
            // becomes an IOException whose message is that string's text.
            if (R.string.backup_success != result) {
                throw new IOException(context.getString(result));
            }

            List<File> fileList = new ArrayList<>();
            getFiles(zipPath, fileList);

            // Stripping this prefix gives the root-relative name the checker tests; for example,
            // root /r and file /r/fonts/a.ttf give fonts/a.ttf.
            String sdRoot = zipPath.getAbsolutePath() + File.separator;
            final int total = fileList.size();
            int progress = 0;
            SystemClock.elapsedRealtime();
            for (int i = 0; i < total; i++) {
                requireNotCanceled();
                File f = fileList.get(i);
                String filePath = f.getAbsolutePath();
                String zipName = filePath.replace(sdRoot, "");

                //許可されていない名前を除外
                if (!checker.isAllowed(zipName)) {
                    continue;
                }

                // The lock is held while the entry is written and is keyed by the file's name.
                try (Lock lock = Lock.lock(f.getName())) {
                    ZipEntry ze;
                    if (f.isDirectory()) {
                        ze = new ZipEntry(zipName + "/");
                    } else {
                        ze = new ZipEntry(zipName);
                    }
                    zip(ze, f, zipStream, buffer);
                }

                // Computed from the index before the step completes, so the last file shows just
                // under 100 and postBackup sets the final 100. For example, i = 49 of 200 gives
                // 24.
                progress = (int) (i / (double) total * 100.0);
                updateProgress(R.string.full_backup_on_going,progress);
            }
        }
    }

    private void zip(@NonNull ZipEntry ze, File f, @NonNull ZipOutputStream zipStream, byte[] buff) throws IOException, InterruptedException {
        // The file's modification time goes into the entry and is reapplied by unzip. A directory
        // gets an entry with no data.
        ze.setTime(f.lastModified());
        zipStream.putNextEntry(ze);
        if (f.isFile()) {
            try (InputStream inStream = new BufferedInputStream(new FileInputStream(f))) {
                // Streams through the shared buffer and passes the cancel check, so a large file
                // can be interrupted partway through.
                CommonUtil.copy(inStream, zipStream, this::requireNotCanceled, null, buff);
            }
        }
        zipStream.closeEntry();
    }

    /**
     * Depth-first listing in which each directory is added before its contents, which lets doClear
     * reverse the list. A null listing adds nothing. Each visited directory reposts a preparing
     * notification with the running count.
     */
    private void getFiles(File dir, List<File> fileList) throws InterruptedException {
        File[] files = dir.listFiles();

        if (files == null) return;

        Notification n = buildNotification(mBuilder, mCurrentTitle,
                getApplicationContext().getString(R.string.full_backup_on_preparing,fileList.size()), 0);
        mNotificationManager.notify(notificationID, n);

        for (File file : files) {
            requireNotCanceled();

            fileList.add(file);
            if (file.isDirectory()) {
                getFiles(file, fileList);
            }
        }
    }
    //endregion

    //region restore
    private void postRestore() {
        // On success it also signals observers of the list URI, so views reload from the restored
        // database.
        Context context = getApplicationContext();

        switch (mResult) {
            case Success: {
                updateProgress(R.string.full_restore_on_going,100);
                notifySucceeded(ChannelEnum.FullRestore);
                context.getContentResolver().notifyChange(SqlProvider.Contract.List.toNotificationUri(),null);
                break;
            }
            case Failed: {
                if (mErrorMessage == null) {
                    mErrorMessage = context.getString(R.string.unknown_error_message);
                }
                notifyFailed(ChannelEnum.FullRestore);
                break;
            }
            case Cancelled: {
                // Restore and clear use isCancelByUser to tell a stop from a user cancel, like
                // backup.
                if (!isCancelByUser) {
                    mErrorMessage = context.getString(R.string.full_backup_stopped);
                    notifyFailed(ChannelEnum.FullRestore);
                } else {
                    showToast(R.string.full_restore_canceled);
                    mNotificationManager.cancel(MODE_RESTORE);
                }
                break;
            }
        }
    }

    /**
     * Checks the document's size, then copies it into a cache file, because ZipFile reads from a
     * File rather than a stream, and unzips from there. The temp file is deleted in finally
     * whatever the outcome.
     */
    private void doRestore(@NonNull Uri zipPath) {
        try {
            Context context = getApplicationContext();

            if (zipPath == null) {
                mErrorMessage = context.getString(R.string.unknown_error_message);
                return;
            }

            final File ztmp = new File(context.getCacheDir(), "full_restore.tmp");
            ContentResolver resolver = context.getContentResolver();
            long zipStreamSize = 0;

            //--- check file size
            try (final Cursor cr = resolver.query(zipPath, null, null, null, null)) {
                if (cr != null && cr.moveToFirst()) {
                    int sizeIndex = cr.getColumnIndex("_size");
                    if (sizeIndex >= 0) {
                        zipStreamSize = cr.getLong(sizeIndex);
                        if (0L == zipStreamSize) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                mErrorMessage = context.getString(R.string.full_restore_file_could_not_open_message);
                return;
            }

            //--- copy to cache
            try (InputStream inStream = context.getContentResolver().openInputStream(zipPath)) {
                if (inStream == null) {
                    mErrorMessage = context.getString(R.string.full_restore_file_could_not_open_message);
                    return;
                }

                try (InputStream stream = new BufferedInputStream(inStream);
                     OutputStream os = new BufferedOutputStream(new FileOutputStream(ztmp), 0x10000)) {
                    final long fileSize = zipStreamSize;
                    // The copy phase fills the first 10% of the bar. For example, 5 MB copied of a
                    // 10 MB zip gives 0.5 × 0.1 = 0.05, shown as 5.
                    CommonUtil.copy(stream, os, this::requireNotCanceled, unzipProgress -> {
                        double progress = (unzipProgress / (double) fileSize) * 0.1;
                        updateProgress(R.string.full_restore_on_going, (int) (progress * 100.0));
                    });
                }

                unzip(ztmp);
            } catch (FileNotFoundException e) {
                if (isErrorNoSpace(e)) {
                    mErrorMessage = context.getString(R.string.no_space_left_on_device_message);
                } else {
                    mErrorMessage = context.getString(R.string.unknown_error_message);
                    CommonUtil.log(this, mErrorMessage, e);
                }
            } catch (IOException e) {
                mErrorMessage = context.getString(R.string.full_backup_io_error_message);
                CommonUtil.log(this, mErrorMessage, e);
            } catch (InterruptedException e) {
                mResult = ServiceResult.Cancelled;
            } finally {
                ztmp.delete();
            }
        }  catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Counts the entries in a first pass so progress has a denominator. It then writes each
     * allowed entry under the root directory and finally restores the database from the extracted
     * dump.
     */
    private void unzip(File file) throws IOException, InterruptedException {
        Context context = getApplicationContext();
        File rootdir = GS.gs().getRootDir();
        final String domain = "files" + File.separator;

        SystemClock.elapsedRealtime();
        try (ZipFile zipFile = new ZipFile(file)) {
            int zipMax = 0;

            //find zip count
            Enumeration<? extends ZipEntry> zipCounter = zipFile.entries();
            while (zipCounter.hasMoreElements()) {
                zipCounter.nextElement();
                zipMax++;
            }

            int progress = 0;
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            File dbPrimary = null;
            File dbSecondary = null;

            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                requireNotCanceled();
                final String entryName = zipEntry.getName();

                // Names that start with the separator or contain .. are skipped, since they could
                // point outside the root directory.
                if (entryName.startsWith(File.separator) || entryName.contains("..")) {
                    continue;
                }

                File dst;
                String entryOrg;
                // A leading files/ prefix is stripped so such entries map onto the same
                // root-relative names as the backup writes; for example, files/fonts/a.ttf becomes
                // fonts/a.ttf.
                if (entryName.startsWith(domain)) {
                    entryOrg = entryName.substring(domain.length());
                } else {
                    entryOrg = entryName;
                }

                //復元可能なファイルだけを復元する
                if (!checker.isAllowed(entryOrg)) {
                    continue;
                }

                dst = new File(rootdir, entryOrg);

                // Remembers where each dump was extracted, so the database is restored only after
                // all files are written.
                if (DB_PRIMARY.equals(entryOrg)) {
                    dbPrimary = dst;
                } else if (DB_SECONDARY.equals(entryOrg)) {
                    dbSecondary = dst;
                }

                if (zipEntry.isDirectory()) {
                    dst.mkdirs();
                } else {
                    //create parents folder
                    File parent = dst.getParentFile();
                    if (parent != null) {
                        // A plain file sitting where the parent directory must go is deleted so
                        // mkdirs can create the directory.
                        if (parent.exists() && parent.isFile()) {
                            parent.delete();
                        }
                        parent.mkdirs();
                    }

                    try (Lock lock = Lock.lock(entryOrg);
                         InputStream ios = zipFile.getInputStream(zipEntry);
                         OutputStream os = new BufferedOutputStream(new FileOutputStream(dst))) {

                        CommonUtil.copy(ios, os, this::requireNotCanceled, null);
                    }
                }

                dst.setLastModified(zipEntry.getTime());

                progress++;
                // Extraction fills the remaining 90%. For example, entry 50 of 100 gives 0.1 + 0.5
                // × 0.9 = 0.55, shown as 55. Skipped entries don't advance the count, so the bar
                // can stop short until postRestore sets 100.
                double p = 0.1 + (progress / (double) zipMax) * 0.9;
                updateProgress(R.string.full_restore_on_going, (int) (p * 100));
            }

            File db = dbPrimary;

            // Without DB_PRIMARY, a warning is kept and DB_SECONDARY is used. If the restore still
            // succeeds, the warning appears in the success notification with the error icon.
            if (db == null) {
                mErrorMessage = context.getString(R.string.full_restore_warn_db_file_not_found_message);
                db = dbSecondary;
            }

            // Also checks existence, since the entry may have been recorded but its file not
            // written.
            if (db == null || !db.exists()) {
                mErrorMessage = context.getString(R.string.full_restore_failed_db_file_not_found_message);
                return;
            }

            // restoreDatabase returns a string resource id; only restore_success makes the whole
            // restore a Success.
            int result = DbManager.restoreDatabase(context, Uri.fromFile(db));
            if (R.string.restore_success == result) {
                mResult = ServiceResult.Success;
            } else {
                mErrorMessage = context.getString(result);
            }
        }
    }
    //endregion

    //region clear
    private void postClear() {
        // Same outcome mapping as the other post-steps; a user cancel removes the ongoing
        // notification by its mode-based id.
        Context context = getApplicationContext();

        switch (mResult) {
            case Success: {
                updateProgress(R.string.data_clear_on_going,100);
                notifySucceeded(ChannelEnum.DataClear);
                break;
            }
            case Failed: {
                if (mErrorMessage == null) {
                    mErrorMessage = context.getString(R.string.unknown_error_message);
                }
                notifyFailed(ChannelEnum.DataClear);
                break;
            }
            case Cancelled: {
                if (!isCancelByUser) {
                    mErrorMessage = context.getString(R.string.full_backup_stopped);
                    notifyFailed(ChannelEnum.DataClear);
                } else {
                    showToast(R.string.data_clear_canceled);
                    mNotificationManager.cancel(notificationID);
                }
                break;
            }
        }
    }

    /**
     * Treats the URI's path as a local directory and deletes everything under it, deepest first;
     * the root itself is never listed and so is kept. Entries that fail to delete are counted and
     * reported as a warning, and the run still counts as Success.
     */
    private void doClear(@NonNull Uri target) {
        Context context = getApplicationContext();
        File root = new File(target.getPath());
        if (!root.exists()) {
            mErrorMessage = context.getString(R.string.full_backup_root_dir_not_found_message);
            return;
        }

        try {
            List<File> fileList = new ArrayList<>();
            getFiles(root, fileList);
            // Reversing the pre-order list puts each directory after all its contents, so
            // File.delete, which fails on a non-empty directory, can remove it.
            Collections.reverse(fileList);

            final int total = fileList.size();
            int progress = 0;
            int deleteFailed = 0;
            for (int i = 0; i < total; i++) {
                File f = fileList.get(i);
                requireNotCanceled();

                if (!f.delete()) {
                    deleteFailed++;
                }

                progress = (int) (i / (double) total * 100.0);
                updateProgress(R.string.data_clear_on_going,progress);
            }

            if (deleteFailed > 0) {
                // The warning is formatted with the failure count and the total; for example, 3
                // failures among 120 entries pass 3 and 120.
                mErrorMessage = context.getString(R.string.data_clear_warn_some_file_could_not_delete_message,deleteFailed,total);
            }

            mResult = ServiceResult.Success;
        } catch (InterruptedException e) {
            mResult = ServiceResult.Cancelled;
        }
    }
    //endregion

    private final Set<String> mAllowedFiles = new HashSet<String>() {{
        add(".nomedia");
        add(DB_PRIMARY);
        add(DB_SECONDARY);
    }};
}
