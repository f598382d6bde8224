/*
 * Copies a file named by a URI into a target directory while showing a progress dialog, then
 * reports Success, Failed or Cancelled through the callback. http(s) URIs are downloaded with
 * HttpGet and other schemes are read through the ContentResolver. Either way the data first lands
 * in a cache temp file, and the validator checks both the temp copy (content path) and the final
 * file. The constructor builds the dialog and its views before doInBackground posts progress to
 * them. httpGet is shared with cancel() under a lock, and contentLength is written by the download
 * and read by posted UI updates.
 */
package com.ralvevo.naroureader.asynctasks;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.interfaces.Checker;
import com.ralvevo.naroureader.interfaces.OnFinishCallback;
import com.ralvevo.naroureader.utils.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileTask extends AsyncTask<Boolean> {
    private final Dialog progressDialog;
    @Nullable
    private final Context context;
    private final Uri uri;
    private final File toDir;
    private final OnFinishCallback callback;
    private final Checker<File> validator;
    private TextView nameView;
    private ProgressBar progressView;
    private TextView sizeView;
    /**
     * Set from HttpGet's length callback on the worker thread; while it stays 0 (always for
     * non-http sources) progress shows only the byte count.
     */
    private long contentLength;
    /**
     * Kept so that cancel() on the main thread can abort a running download; read and written only
     * inside synchronized (this).
     */
    private HttpGet httpGet;

    public CopyFileTask(@NonNull FragmentActivity activity, Uri uri, File toDir, @StringRes int title,
                        OnFinishCallback callback, Checker<File> validator) {
        // The casts select the (Context, LifecycleOwner) constructor, because an activity is both.
        this((Context) activity, (LifecycleOwner) activity, uri, toDir, title, callback, validator);
    }

    public CopyFileTask(@NonNull Fragment fragment, Uri uri, File toDir, @StringRes int title,
                        OnFinishCallback callback, Checker<File> validator) {
        // getContext() returns null for a detached fragment, so the task is then built without a
        // context or dialog.
        this(fragment.getContext(), fragment.getViewLifecycleOwner(), uri, toDir, title, callback, validator);
    }

    public CopyFileTask(Context context, @NonNull LifecycleOwner lifecycleOwner, Uri uri, File toDir,
                        @StringRes int title, OnFinishCallback callback, Checker<File> validator) {
        super(lifecycleOwner);
        if (context != null) {
            // Only the application context is kept for later resource and resolver use, while the
            // dialog is built from the passed context.
            this.context = context.getApplicationContext();
            this.progressDialog = createProgressDialog(context, title);
        } else {
            this.context = null;
            this.progressDialog = null;
        }
        this.uri = uri;
        this.toDir = toDir;
        this.callback = callback;
        this.validator = validator;
    }

    @Override
    protected boolean onPreExecute() {
        // With no context there is no dialog, so the task reports that it should not start.
        if (context == null) return false;

        progressDialog.show();
        return true;
    }

    @Override
    protected Boolean doInBackground() {
        File temp = null;
        File file = null;
        boolean result = false;
        try {
            // Data is written to a temp file in the cache first, so a partial or rejected file
            // never reaches toDir under its real name.
            temp = File.createTempFile("font", null, context.getCacheDir());
            String fileName;
            String uriScheme = uri.getScheme();
            // The prefix check matches both "http" and "https".
            if (uriScheme != null && uriScheme.startsWith("http")) {
                fileName = uri.getLastPathSegment();
                //noinspection ConstantConditions
                nameView.post(() -> nameView.setText(uri.getLastPathSegment()));
                HttpGet get;
                // Assigning under the same lock as cancel() means a cancel arriving from the main
                // thread either finds no request yet or this new one.
                synchronized (this) {
                    get = httpGet = new HttpGet(true);
                }
                // HttpGet reports bytes received through progress and the total length through
                // contentLength.
                get.save(temp, uri.toString(), this::progress, this::contentLength);
            } else {
                // http以外（content://など）のパターン
                ContentResolver resolver = context.getContentResolver();
                fileName = fileNameFromUri(resolver, uri);
                try (InputStream is = resolver.openInputStream(uri)) {
                    if (is == null) return false;
                    if (!copyToTempFile(is, temp, validator)) return false;
                }
            }
            //noinspection ConstantConditions
            if (fileName == null || fileName.length() == 0) return false;

            File target = new File(toDir, fileName);
            // Canonical paths reject names that escape toDir, e.g. toDir /data/fonts with name
            // "../x" resolves to /data/x, which lacks the prefix "/data/fonts/".
            if (!isInsideDir(toDir, target)) return false;
            // file is assigned only after the check, so the cleanup in finally can only delete a
            // path inside toDir.
            file = target;
            result = copyToDir(temp, file, validator);
            return result;
        } catch (IOException e) {
            CommonUtil.log(this, "stream copy error", e);
        } catch (Exception e) {
            // 失敗として扱う
        } finally {
            // The temp file is always removed, and the target is removed unless copy and
            // validation both succeeded, including when the validator rejects a fully written
            // file.
            CommonUtil.delete(temp);
            // 成功時はコピー先のファイルを残す
            if (!result) CommonUtil.delete(file);
        }
        // Reached after any exception, including the InterruptedException that checkCanceled
        // throws during copyToDir.
        return false;
    }

    @Override
    protected void onPostExecute() {
        // progressDialog is null when the task was built without a context.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onResult(Boolean result) {
        dispatchCallback(result ? ServiceResult.Success : ServiceResult.Failed);
    }

    @Override
    protected void onCanceled() {
        dispatchCallback(ServiceResult.Cancelled);
    }

    @Override
    protected void onError(Throwable exception) {
        dispatchCallback(ServiceResult.Failed);
    }

    private Dialog createProgressDialog(Context context, @StringRes int title) {
        FrameLayout view = new FrameLayout(context);
        LayoutInflater.from(context).inflate(R.layout.dialog_progress_horizontal, view, true);
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.cancel, (d, w) -> CopyFileTask.this.cancel())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        nameView = view.findViewById(R.id.name);
        progressView = view.findViewById(android.R.id.progress);
        sizeView = view.findViewById(R.id.size);
        // The bar stays indeterminate until contentLength reports a total, and the max of 100
        // matches percent()'s 0–100 scale.
        progressView.setIndeterminate(true);
        progressView.setMax(100);
        return dialog;
    }

    private void contentLength(long contentLength) {
        // Called on the worker thread, so the view change is posted to the UI thread.
        progressView.post(() -> progressView.setIndeterminate(false));
        this.contentLength = contentLength;
    }

    private int percent(long now, long max) {
        // Both values are divided by 1024 together until each fits in an int, which keeps the
        // ratio. For example, 3221225472 of 4294967296 becomes 3145728 of 4194304, giving 75.
        while (Integer.MAX_VALUE < now || Integer.MAX_VALUE < max) {
            now /= 1024L;
            max /= 1024L;
        }
        return (int) (now / (double) max * 100.0);
    }

    /**
     * 進捗更新
     *
     * @param now 処理済みのバイト数
     */
    @WorkerThread
    private void progress(long now) {
        progressView.post(() -> {
            // contentLength is read inside the posted runnable, so it reflects the value at UI
            // time, not at post time.
            if (0 < contentLength) {
                int percent = percent(now, contentLength);
                progressView.setProgress(percent);
                sizeView.setText(context.getString(R.string.progress_dialog_progress, now, contentLength));
            } else {
                sizeView.setText(context.getString(R.string.progress_dialog_progress_no_max, now));
            }
        });
    }

    @MainThread
    private void dispatchCallback(ServiceResult result) {
        if (callback != null) callback.onFinish(result);
    }

    @MainThread
    @Override
    protected void cancel() {
        synchronized (this) {
            // Aborts the blocking download; without this a cancel would only take effect at the
            // next checkCanceled call.
            if (httpGet != null) httpGet.cancel();
        }
        super.cancel();
    }

    private void checkCanceled() throws InterruptedException {
        // Passed to CommonUtil.copy as its cancellation hook; the exception ends doInBackground
        // with false.
        if (isCanceled()) throw new InterruptedException("canceled");
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // A trailing separator stops /data/fonts2/x from counting as inside /data/fonts.
        if (!base.endsWith(File.separator)) base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private String fileNameFromUri(ContentResolver resolver, Uri uri) {
        String fileName = null;
        // Takes DISPLAY_NAME from the first row; the result stays null when there is no cursor, no
        // row or no such column.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (0 <= columnIndex) {
                    fileName = cursor.getString(columnIndex);
                }
            }
        }
        return fileName;
    }

    private boolean copyToTempFile(InputStream is, File file, Checker<File> validator) throws IOException, InterruptedException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            CommonUtil.copy(is, os);
        }
        // The temp copy is validated before it is written into toDir.
        return validator.isAllowed(file);
    }

    private boolean copyToDir(File from, File to, Checker<File> validator) throws IOException, InterruptedException {
        // Reads with a 64 KiB buffer; the copy checks for cancellation and reports progress, and
        // the final file is validated again.
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(from), 1024 * 64);
             BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(to))) {
            CommonUtil.copy(is, os, this::checkCanceled, this::progress);
        }
        return validator.isAllowed(to);
    }
}
