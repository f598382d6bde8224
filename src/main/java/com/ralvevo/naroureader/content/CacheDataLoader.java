/*
 * Runs two read queries on the DbOpenHelper database: a count(*) over one table and a data query
 * over another. It returns the data cursor wrapped in a CacheCursor together with the count. load
 * and cancel share the cursor, the CancellationSignal and the cancelled flag under the object
 * lock. cancel fires the signal, closes any cursor already handed out and marks the loader so that
 * later calls to load throw. Failures during the queries are stored in error, and load then
 * returns null.
 */
package com.ralvevo.naroureader.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.CancellationSignal;

import com.ralvevo.naroureader.utils.SqlUtility;

public class CacheDataLoader implements DataLoader<CacheCursor> {
    private final static String[] COUNT = new String[] {"count(*)"};
    public final String countSql;
    public final String[] countArgs;
    public final String cacheSql;
    public final String[] cacheArgs;
    private Cursor cursor;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;
    public Throwable error;

    public CacheDataLoader(String countTable, String countWhere, String[] countArgs,
                           String cacheTable, String[] cacheColumns, String cacheWhere,
                           String[] cacheArgs, String orderBy) {
        // Both SQL strings are built once in the constructor; the count query has no grouping,
        // ordering or limit.
        countSql = SQLiteQueryBuilder.buildQueryString(false, countTable,
                COUNT, countWhere, null, null, null, null);
        this.countArgs = countArgs;

        cacheSql = SQLiteQueryBuilder.buildQueryString(false, cacheTable, cacheColumns, cacheWhere,
                null, null, orderBy, null);
        this.cacheArgs = cacheArgs;
    }

    /**
     * このメソッドはスレッドセーフではありません<br>
     *
     * @return カーソルオブジェクト
     */
    @Override
    public CacheCursor load() {
        // The lock guards cancelled and the signal against a cancel call from another thread.
        synchronized (this) {
            if (cancelled) throw new RuntimeException("loader error: loader already cancelled");
            cancellationSignal = new CancellationSignal();
        }
        error = null;
        this.cursor = null;
        CacheCursor resultCursor = null;
        Cursor dataCursor = null;
        try {
            SQLiteDatabase database = DbOpenHelper.getInstance().getReadableDatabase();
            int allCount;
            try (Cursor cursor = database.rawQuery(countSql, countArgs, cancellationSignal)) {
                // A count query that returns no row is treated as a failure and caught below.
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new RuntimeException("loader error: all count cursor is null or no record");
                }
                allCount = cursor.getInt(0);
            }
            dataCursor = database.rawQuery(cacheSql, cacheArgs, cancellationSignal);
            if (dataCursor == null) {
                throw new RuntimeException("loader error: cursor is null");
            }
            // getCount makes SQLite run the query and fill its first window here on the loading
            // thread, while the signal can still cancel it.
            dataCursor.getCount();
            synchronized (this) {
                // If cancel arrived during the queries, this throws, and the catch closes the new
                // cursor instead of publishing it.
                if (cancelled) throw new RuntimeException("loader error: loader cancelled");
                this.cursor = dataCursor;
            }
            resultCursor = new CacheCursor(this.cursor, allCount);
        } catch (Exception e) {
            error = e;
            SqlUtility.close(dataCursor);
        } finally {
            synchronized (this) {
                // The signal is cleared so that a later cancel does not act on a query that has
                // finished.
                cancellationSignal = null;
            }
        }
        return resultCursor;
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
            // This closes the cursor that the returned CacheCursor wraps, so a caller still
            // holding the result sees it closed.
            SqlUtility.close(cursor);
            cancelled = true;
        }
    }

    public Throwable error() {
        return error;
    }
}
