/*
 * Wraps a cursor and passes every call, close included, to the wrapped cursor.
 */
package com.ralvevo.naroureader.content;

import android.database.Cursor;
import android.database.CursorWrapper;

public class LoggingCursor extends CursorWrapper {
    public LoggingCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void close() {
        super.close();
    }
}
