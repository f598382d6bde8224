/*
 * Wraps a data cursor and carries allCount, the total row count from a separate count query.
 */
package com.ralvevo.naroureader.content;

import android.database.Cursor;
import android.database.CursorWrapper;

public class CacheCursor extends CursorWrapper {
    public final int allCount;

    public CacheCursor(Cursor cursor, int allCount) {
        super(cursor);
        this.allCount = allCount;
    }

    @Override
    public void close() {
        super.close();
    }
}
