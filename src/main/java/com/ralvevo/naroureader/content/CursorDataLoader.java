/*
 * Runs one raw SQL query against the DbOpenHelper database with cancellation support. load returns
 * the cursor, or null on failure with the exception kept in error. load and cancel share the
 * cursor, the CancellationSignal and the cancelled flag under the object lock. Once cancel has
 * run, any later call to load throws.
 */
package com.ralvevo.naroureader.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;

import com.ralvevo.naroureader.utils.SqlUtility;

public class CursorDataLoader implements DataLoader<Cursor> {
    public final String sql;
    public final Uri notificationUri;
    public final String[] args;

    private Cursor cursor;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;
    public Throwable error;

    public CursorDataLoader(Uri uri, String sql, String[] args) {
        this.sql = sql;
        this.notificationUri = uri;
        this.args = args;
    }

    /**
     * このメソッドはスレッドセーフではありません<br>
     *
     * @return カーソルオブジェクト
     */
    @Override
    public Cursor load() {
        // The lock guards cancelled and the signal against a cancel call from another thread.
        synchronized (this) {
            if (cancelled) throw new RuntimeException("loader error: loader already cancelled");
            cancellationSignal = new CancellationSignal();
        }
        error = null;
        this.cursor = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DbOpenHelper.getInstance().getReadableDatabase();
            cursor = database.rawQuery(sql, args, cancellationSignal);
            if (cursor == null) {
                throw new RuntimeException("loader error: cursor is null");
            }
            // getCount makes SQLite run the query and fill its first window here on the loading
            // thread, while the signal can still cancel it.
            cursor.getCount();
            synchronized (this) {
                // If cancel arrived during the query, this throws, and the catch below closes the
                // new cursor rather than returning it.
                if (cancelled) throw new RuntimeException("loader error: loader cancelled");
                this.cursor = cursor;
            }
        } catch (Exception e) {
            error = e;
            SqlUtility.close(cursor);
        } finally {
            synchronized (this) {
                cancellationSignal = null;
            }
        }
        // Returns null after any failure because the field is published only on success.
        return this.cursor;
    }

    @Override
    public void stop() {
        cancel();
    }

    @Override
    public void cancel() {
        synchronized (this) {
            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            // This closes the cursor already returned by load, so a caller still holding it sees
            // it closed.
            SqlUtility.close(cursor);
            cancelled = true;
        }
    }

    public Throwable error() {
        return error;
    }
}
