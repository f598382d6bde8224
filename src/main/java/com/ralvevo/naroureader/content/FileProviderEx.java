/*
 * Serves cached novel files and images to other apps through a ContentProvider, resolving each URI
 * into a CacheFile. query reports the name and size of a file already on disk, and getType picks a
 * MIME type from the path suffix. openFile opens the local file in the requested mode. When a
 * read-only request finds no local file, it returns the read end of a pipe while a background task
 * streams the image from the web into the write end. insert, delete and update change nothing.
 */
package com.ralvevo.naroureader.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.utils.CacheManager;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.cache.CacheFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;

import okhttp3.OkHttpClient;

public class FileProviderEx extends ContentProvider {

    private static final String TAG = "FileProviderEx";

    private static final String[] COLUMNS = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file;
        // The CacheFile is closed as soon as the File has been taken out, so only the plain File
        // is used below.
        try (CacheFile file_ = uriToFile(uri)) {
            file = null != file_ ? file_.getFileExists() : null;
        }
        if (null == file) {
            return null;
        }

        if (null == projection)
            projection = COLUMNS;

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Unknown column names are skipped, so i counts only matched columns: for a projection of
        // SIZE and "foo", cols holds SIZE in slot 0 and i ends at 1.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }
        // Both arrays are copied at length i, so the cursor gets no empty trailing columns.
        cols = CommonUtil.copyOf(cols, i);
        values = CommonUtil.copyOf(values, i);

        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String path = uri.getPath();
        if (null == path || path.length() == 0) {
            return null;
        }
        // A path ending in .gz or .txt is text/plain and any other non-empty path is image/jpeg,
        // so "/a/b.gz" gives text/plain and "/a/b.png" gives image/jpeg.
        return path.endsWith(".gz") || path.endsWith(".txt") ? "text/plain" : "image/jpeg";
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        try (CacheFile file = uriToFile(uri)) {
            if (null == file) {
                throw new FileNotFoundException(uri.toString());
            }
            File f = file.getFileExists(true);
            int pfdMode = modeToMode(mode);
            // 非同期イメージ処理
            if (null == f) {
                // With no local file, a plain read streams from the network instead of creating an
                // empty file.
                if (ParcelFileDescriptor.MODE_READ_ONLY == pfdMode) {
                    return loadFromWebOrCache(file);
                }
                f = file.newFile();
                // For a non-image opened with the create bit set, the compression flag is applied
                // and any file that getFileExists still finds is deleted before the new one is
                // opened.
                if (!file.isImage && CommonUtil.getBit(pfdMode, ParcelFileDescriptor.MODE_CREATE)) {
                    file.setCompressed(file.isCompressed);
                    File ff = file.getFileExists();
                    if (null != ff) {
                        ff.delete();
                    }
                }
            }
            return ParcelFileDescriptor.open(f, pfdMode);
        }
    }

    @Nullable
    private ParcelFileDescriptor loadFromWebOrCache(@NonNull CacheFile file) throws FileNotFoundException {
        // Without a context the pipe is never made and the caller gets null.
        Context context = getContext();
        if (null == context) {
            return null;
        }
        OkHttpClient httpClient = ((NarouReaderApp) context.getApplicationContext()).okHttpClientWithCache();
        HttpGet http = new HttpGet(httpClient, true);
        ParcelFileDescriptor[] parcelFileDescriptors;
        try {
            parcelFileDescriptors = ParcelFileDescriptor.createReliablePipe();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }

        // The URLs are built here, before the task starts, because openFile closes the CacheFile
        // as soon as this method returns.
        final String url2 = CacheManager.imageUrl(file.code, file.icode, 2);
        final String url1 = CacheManager.imageUrl(file.code, file.icode, 1);
        Async.launch(() -> {
            try (OutputStream fos = new BufferedOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptors[1]))) {
                HttpGet.StreamProcessor sp = (fis) -> {
                    CommonUtil.copy(fis, fos, FileProviderEx::interrupted, null);
                    return 0L;
                };
                // ホストが解決できない場合は別のURLで再試行する
                try {
                    try {
                        httpAccess(http, url2, sp);
                    } catch (UnknownHostException ignore) {
                        httpAccess(http, url1, sp);
                    }
                } catch (IOException | InterruptedException e) {
                    // closeWithError on the reliable pipe lets the reading side see the failure
                    // message instead of a normal end of stream.
                    parcelFileDescriptors[1].closeWithError(String.valueOf(e.getMessage()));
                    throw e;
                }
                return Boolean.TRUE;
            } catch (IOException | InterruptedException e) {
                return Boolean.FALSE;
            }
        })
                .once()
        ;
        // The read end is returned at once, and the reader receives bytes as the background task
        // writes them.
        return parcelFileDescriptors[0];
    }

    private void httpAccess(HttpGet http, String url, HttpGet.StreamProcessor sp) throws IOException, InterruptedException {
        http.get(url, sp, HttpGet.CacheStrategy.None);
    }

    /**
     * Thread.interrupted clears the flag as it reads it, so one interruption becomes one
     * InterruptedException.
     */
    private static void interrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Returns a parsed CacheFile that the caller owns and must close, as both callers do with
     * try-with-resources; on a parse failure it closes the obtained object itself and returns
     * null.
     */
    @Nullable
    private CacheFile uriToFile(@Nullable Uri uri) {
        CacheFile object = CacheFile.obtain();
        if (!CacheFile.tryParse(uri, object)) {
            object.close();
            return null;
        }
        return object;
    }

    /**
     * Every write mode also sets MODE_CREATE; "w" and "wt" truncate, "wa" appends, and any
     * unlisted string such as "rwa" throws IllegalArgumentException.
     */
    private static int modeToMode(@NonNull String mode) {
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        throw new IllegalArgumentException("Invalid mode: " + mode);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
