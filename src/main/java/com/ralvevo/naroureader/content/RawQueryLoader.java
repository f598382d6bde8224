/*
 * Loads a cursor from raw SQL against DbOpenHelper's readable database on a background thread,
 * with the same cursor ownership rules as CursorLoader. Each loaded cursor carries a force-load
 * observer and the notification URI, so a change reported there triggers a reload. A failed query
 * is delivered as null, with the exception kept in error. The loader holds the latest cursor,
 * closes the one it replaces, and closes it on reset.
 */
package com.ralvevo.naroureader.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

public class RawQueryLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Registered on every loaded cursor, so content changes reach onContentChanged and cause a
     * reload.
     */
    final Loader.ForceLoadContentObserver mObserver;

    String mSql;
    String[] mArgs;
    Cursor mCursor;
    CancellationSignal mCancellationSignal;
    public Throwable error;

    public RawQueryLoader(Context context, Uri notificationUri, String sql, String[] selectionArgs) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mNotificationUri = notificationUri;
        mSql = sql;
        mArgs = selectionArgs;
    }

    public RawQueryLoader(Context context, Uri notificationUri, String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mNotificationUri = notificationUri;
        // Builds a non-distinct SELECT with no limit; selectionArgs fill the ? placeholders in
        // selection and having.
        mSql = SQLiteQueryBuilder.buildQueryString(false, table, projection, selection, groupBy, having, sortOrder, null);
        mArgs = selectionArgs;
    }

    @Override
    public Cursor loadInBackground() {
        // The cancel check and the creation of the signal share a lock with
        // cancelLoadInBackground, so a cancel either stops the load here or reaches the new
        // signal.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancellationSignal();
        }
        Cursor cursor = null;
        error = null;
        try {
            cursor = DbOpenHelper.getInstance().getReadableDatabase()
                    .rawQuery(mSql, mArgs, mCancellationSignal);
            if (cursor != null) {
                try {
                    // 念のため
                    cursor.getCount();
                    cursor.registerContentObserver(mObserver);
                    cursor.setNotificationUri(getContext().getContentResolver(), mNotificationUri);
                } catch (RuntimeException ex) {
                    // Closed before rethrowing, so a cursor that could not be set up is not
                    // leaked.
                    cursor.close();
                    throw ex;
                }
            }
            return cursor;
        } catch (Exception ex) {
            error = ex;
            return null;
        } finally {
            synchronized (this) {
                mCancellationSignal = null;
            }
        }
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                // No one will take this cursor, so it is closed here.
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one has been delivered, and not when
        // onStartLoading delivers the same cursor again.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when content changed while the loader was stopped, or when nothing is cached
        // yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A canceled result is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }

    /**
     * Returns the URI to watch for changes.
     *
     * @see android.content.Context#getContentResolver
     */
    public Uri getUri() {
        return mNotificationUri;
    }

    /**
     * Sets the URI to watch for changes.
     *
     * @see android.content.Context#getContentResolver
     */
    public void setUri(Uri uri) {
        mNotificationUri = uri;
    }

    /**
     * Read at the start of each load, so setUri affects only loads that begin afterwards.
     */
    Uri mNotificationUri;
}
