/*
 * Wraps SqlArgs calls to the app's content resolver, or turns them into loaders, and calls recycle
 * on the args afterwards, so callers must not touch args once passed in.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.loader.content.Loader;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.GracefulCursorLoader;
import com.ralvevo.naroureader.content.SqlProvider;

class DataSourceUtil {
    /**
     * Fetched lazily from RootModule's context on first use; a null context at that point throws.
     */
    private static ContentResolver sResolver;
    private static Context getContext() {
        return RootModule.getContext();
    }

    static ContentResolver getContentResolver () {
        if (null == sResolver)
            sResolver = getContext().getContentResolver();
        return sResolver;
    }

    static CursorDataLoader provideDataLoader(Uri uri, String selection, String[] selectionArgs) {
        return new CursorDataLoader(uri, selection, selectionArgs);
    }

    static CursorDataLoader provideDataLoader(SqlArgs.Select args) {
        // The URI fragment supplies the table name for the raw SQL. The loader watches the
        // notification URI derived from args.uri and receives the selection arguments separately.
        String sql = SQLiteQueryBuilder.buildQueryString(false, args.uri.getFragment(),
                args.columns, args.selection, null, null, args.orderBy, null);
        CursorDataLoader ret = new CursorDataLoader(SqlProvider.Contract.notificationUri(args.uri),
                sql, args.getSelectionArgs());
        args.recycle();
        return ret;
    }

    static Loader provideCursorLoader(SqlArgs.Select args) {
        Loader ret = new GracefulCursorLoader(getContext(), args.uri, args.columns,
                args.selection, args.getSelectionArgs(), args.orderBy);
        args.recycle();
        return ret;
    }

    static Cursor query(SqlArgs.Select args) {
        // The cursor may be null, which the callers check for, and the caller must close it.
        Cursor ret = getContentResolver().query(args.uri,
                args.columns, args.selection,
                args.getSelectionArgs(), args.orderBy);
        args.recycle();
        return ret;
    }

    static int update(SqlArgs.Update args) {
        int ret = getContentResolver().update(args.uri, args.values, args.where, args.getSelectionArgs());
        args.recycle();
        return ret;
    }

    static Uri insert(SqlArgs.Insert args) {
        Uri ret = getContentResolver().insert(args.uri, args.values);
        args.recycle();
        return ret;
    }

    static int delete(SqlArgs.Delete args) {
        int ret = getContentResolver().delete(args.uri, args.where, args.getSelectionArgs());
        args.recycle();
        return ret;
    }

    static void notifyChange(Uri uri) {
        getContentResolver().notifyChange(uri,null);
    }
}
