/*
 * Backs up or restores the app's data off the main thread and shows a progress dialog while it
 * works. The static backup and restore methods only build and start a task, and they refuse while
 * UpdateNovelService is running. A backup goes to DbManager. A restore picks its path from the
 * chosen file's name: a recognized cache file is copied into the cache, an nr_settings_*.json file
 * is checked as JSON, and anything else is restored as a database. The resulting message id is
 * shown as a toast and mapped to Success or Failed for the callback.
 */
package com.ralvevo.naroureader.asynctasks;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.interfaces.OnFinishCallback;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DbManager;
import com.ralvevo.naroureader.utils.MessageUtils;
import com.ralvevo.naroureader.utils.NavigationUtil;
import com.ralvevo.naroureader.utils.cache.CacheFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备份与恢复数据任务。
 */
public class BackupAndRestoreTask extends AsyncTask<Integer> {
    private static final String TAG = "BackupAndRestoreTask";
    private final Context context;
    private final Uri fromUri;
    private final Uri toUri;
    private final boolean isBackup;
    private final Dialog progressDialog;
    private final OnFinishCallback callback;
    /**
     * Cancellation is tracked here instead of through the Future, so cancel only raises this flag
     * and the copies read it through isCanceled.
     */
    private final AtomicBoolean canceled = new AtomicBoolean();

    private BackupAndRestoreTask(Context context, LifecycleOwner owner, Uri fromUri, Uri toUri, boolean isBackup, OnFinishCallback callback) {
        super(owner);
        // Only the application context is kept for the background work and the toasts; the dialog
        // is built from the caller's context.
        this.context = context.getApplicationContext();
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.isBackup = isBackup;
        this.callback = callback;
        this.progressDialog = NavigationUtil.getProgressDialog(context,
                isBackup ? R.string.pref_novel_data_backup_progress : R.string.pref_novel_data_restore_progress);
    }

    /**
     * 异步备份Fragment中的小说信息。
     *
     * @param fragment 当前的Fragment。
     * @param toUri    备份保存的URI路径。
     * @param callback 备份完成后的回调。
     */
    public static void backup(Fragment fragment, Uri toUri, OnFinishCallback callback) {
        execute(fragment.getContext(), fragment.getViewLifecycleOwner(), null, toUri, true, callback);
    }

    /**
     * 异步恢复Fragment中的小说信息。
     *
     * @param fragment 当前的Fragment。
     * @param fromUri  恢复解析的URI路径。
     * @param callback 恢复完成后的回调。
     */
    public static void restore(Fragment fragment, Uri fromUri, OnFinishCallback callback) {
        execute(fragment.getContext(), fragment.getViewLifecycleOwner(), fromUri, null, false, callback);
    }

    /**
     * 异步备份Activity中的小说信息。
     *
     * @param activity 当前的Activity。
     * @param toUri    备份保存的URI路径。
     * @param callback 备份完成后的回调。
     */
    public static void backup(FragmentActivity activity, Uri toUri, OnFinishCallback callback) {
        execute(activity, activity, null, toUri, true, callback);
    }

    /**
     * 异步恢复Activity中的小说信息。
     *
     * @param activity 当前的Activity。
     * @param fromUri  恢复解析的URI路径。
     * @param callback 恢复完成后的回调。
     */
    public static void restore(FragmentActivity activity, Uri fromUri, OnFinishCallback callback) {
        execute(activity, activity, fromUri, null, false, callback);
    }

    private static void execute(Context context, LifecycleOwner owner, Uri fromUri, Uri toUri, boolean isBackup, OnFinishCallback callback) {
        // A Fragment that is not attached returns a null context, and then nothing happens.
        if (context == null) return;
        if (UpdateNovelService.isRunning(context)) {
            MessageUtils.showToast(context, R.string.pref_novel_data_backup_failed_service);
            return;
        }
        BackupAndRestoreTask task = new BackupAndRestoreTask(context, owner, fromUri, toUri, isBackup, callback);
        task.execute();
    }

    @Override
    protected boolean onPreExecute() {
        if (context == null) return false;
        progressDialog.show();
        return true;
    }

    @Override
    protected Integer doInBackground() {
        // A backup skips all name checks; the value DbManager returns is the message id shown
        // later.
        if (isBackup) return DbManager.backupDatabase(context, toUri);
        String filename = CommonUtil.fileNameFromUri(context, fromUri);
        if (!TextUtils.isEmpty(filename)) {
            try (CacheFile cache = CacheFile.obtain()) {
                // The cache check uses the lowercased name, while the settings check below
                // compares the name as given, so "NR_SETTINGS_a.json" would not match the settings
                // branch.
                if (CacheFile.tryParse(filename.toLowerCase(Locale.getDefault()), cache)) {
                    return restoreCache(fromUri, cache);
                }
            }
            if (filename.startsWith("nr_settings_") && filename.endsWith(".json")) {
                return updateSettings(fromUri, filename) ? R.string.ok : R.string.restore_failed;
            }
        }
        // A name that matches neither pattern, or an empty name, is restored as a database.
        return DbManager.restoreDatabase(context, fromUri);
    }

    @Override
    protected void onPostExecute() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResult(Integer result) {
        // The callback gets Success only when the id equals restore_success. Any other id,
        // including restore_cache_success and ok, is reported as Failed, and a null result shows
        // the failure toast.
        boolean isSuccess = false;
        if (result == null) showFailedMessage();
        else {
            MessageUtils.showToast(context, result);
            isSuccess = R.string.restore_success == result;
        }
        if (callback != null) callback.onFinish(isSuccess ? ServiceResult.Success : ServiceResult.Failed);
    }

    @Override
    protected void onError(Throwable e) {
        showFailedMessage();
    }

    @Override
    protected void cancel() {
        canceled.set(true);
    }

    @Override
    protected boolean isCanceled() {
        // Because done also checks this, a task cancelled after its work completed still calls
        // onCanceled instead of onResult.
        return canceled.get();
    }

    private void showFailedMessage() {
        int resId = isBackup ? R.string.backup_failed : R.string.restore_failed;
        MessageUtils.showToast(context, resId);
    }

    /**
     * The source is first decoded into a temp file, so the existing cache is deleted only after
     * the whole source has been read. The temp file is then copied into a new cache file and
     * removed in finally.
     */
    private int restoreCache(Uri fromUri, CacheFile cache) {
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("restore_cache_", ".tmp", context.getCacheDir());
            try (InputStream input = inputStreamForCache(fromUri, cache);
                 OutputStream output = outputStreamForCache(tmpFile, cache.isCompressed)) {
                // For compressed caches, copying through a GZIP reader and writer re-encodes the
                // data and fails on input that is not valid GZIP.
                CommonUtil.copy(input, output, this::isCanceled, null);
            }
            cache.delete();
            CommonUtil.copy(tmpFile, cache.newFile(), this::isCanceled, null);
            return R.string.restore_cache_success;
        } catch (IOException | InterruptedException e) {
            // Read, write and interruption failures all map to restore_failed.
            return R.string.restore_failed;
        } finally {
            CommonUtil.delete(tmpFile);
        }
    }

    private InputStream inputStreamForCache(Uri fromUri, CacheFile cache) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(fromUri);
        if (!cache.isCompressed) return input;
        try {
            // The GZIP constructor reads the header, so a non-GZIP source fails here. The raw
            // stream is then closed, and any close error is attached as suppressed.
            return new GZIPInputStream(input);
        } catch (IOException e) {
            try {
                input.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    private OutputStream outputStreamForCache(File tmpFile, boolean isCompressed) throws IOException {
        OutputStream output = new FileOutputStream(tmpFile);
        return isCompressed ? new GZIPOutputStream(output) : output;
    }

    private boolean updateSettings(Uri fromUri, String filename) {
        try (InputStream input = new BufferedInputStream(context.getContentResolver().openInputStream(fromUri));
             ByteArrayOutputStream output = new ByteArrayOutputStream(64 * 1024)) {
            CommonUtil.copy(input, output, this::isCanceled, null);
            // The parse only validates the content; true means the file was fully read and is a
            // JSON object.
            new JSONObject(output.toString());
            return true;
        } catch (IOException | JSONException | InterruptedException e) {
            return false;
        }
    }
}
