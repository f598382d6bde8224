/*
 * A daily WorkManager job that runs only while the device is idle and writes a timestamped
 * database backup into the auto-backup directory. It only writes when gs.needBackup() says one is
 * due. A successful backup records its time and returns success. A skipped or failed backup
 * returns failure. In every case, it then deletes the auto-backup files past the configured count.
 * kick replaces the schedule, and cancel removes it by the same unique name.
 */
package com.ralvevo.naroureader.services;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.DbManager;
import com.ralvevo.naroureader.utils.WorkerUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoBackupWorker extends Worker {

    private static final String TAG = "AutoBackupWorker";

    public AutoBackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        RootModule.init(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        GS gs = GS.gs(context);
        File backupDir = gs.getAutoBackupDir();
        boolean complete = false;
        // When no backup is due, complete stays false, so a skipped run also reports failure.
        if (gs.needBackup()) {
            if (backup(context, backupDir)) {
                complete = true;
            }
        }
        Data data = WorkerUtil.buildData(null);
        Result result;
        if (complete) {
            result = Result.success(data);
            gs.setLastBackupSucceededAt(DateUtil.getNow().getTime());
        } else {
            result = Result.failure(data);
        }

        // Runs after skipped and failed backups too, so the file count is trimmed on every run.
        gcBackupFile(context);

        return result;
    }

    private boolean backup(Context context, File dir) {
        // "kk" is the 1–24 hour field, so the midnight hour prints as 24.
        String filename = "reader" + DateUtil.getDateString("yyyyMMddkkmmss", DateUtil.getNow()) + ".bak";
        Uri uri = Uri.fromFile(new File(dir, filename));
        int result = DbManager.backupDatabase(context, uri);
        // backupDatabase reports its outcome as a string resource id. Only backup_success counts
        // as done.
        return R.string.backup_success == result;
    }

    /**
     * Keeps the first limit entries, in the order autoBackupFiles returns them, and deletes the
     * rest. With 7 files and a limit of 5, indices 5 and 6 are deleted. Results from delete() are
     * ignored.
     */
    private void gcBackupFile(Context context) {
        List<File> files = DbManager.autoBackupFiles(context);
        int limit = GS.gs().getAutoBackupFileCount();
        if (!files.isEmpty()) {
            if (files.size() > limit) {
                for (int i = limit; i < files.size(); ++i) {
                    files.get(i).delete();
                }
            }
        }
    }

    public static void cancel(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("AutoBackupWorker");
    }

    public static void kick(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);

        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(true)
                .build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AutoBackupWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels any existing schedule and enqueues this one, so every kick restarts the
        // one-day period.
        workManager.enqueueUniquePeriodicWork("AutoBackupWorker", ExistingPeriodicWorkPolicy.REPLACE, request);
    }

}
