/*
 * Runs an ordinary CursorLoader query but turns any exception during loading into a null cursor,
 * leaving the exception in error for the caller to inspect.
 */
package com.ralvevo.naroureader.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

public class GracefulCursorLoader extends CursorLoader {
    public Throwable error;

    public GracefulCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        try {
            // Cleared first so that error reflects only the latest load.
            error = null;
            return super.loadInBackground();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }
}
