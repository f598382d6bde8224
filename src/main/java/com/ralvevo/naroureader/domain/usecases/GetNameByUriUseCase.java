/*
 * Runs in the background and returns the display name of a content URI. It queries the app's
 * ContentResolver and reads OpenableColumns.DISPLAY_NAME from the first row. The result is null
 * when the query gives no cursor, no rows or no such column.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;

public class GetNameByUriUseCase extends Async<String> {
    private final Uri uri;

    public static Builder<String> with(final Uri uri) {
        GetNameByUriUseCase usecase = new GetNameByUriUseCase(uri);
        return new Builder<>(usecase);
    }

    private GetNameByUriUseCase(final Uri uri) {
        this.uri = uri;
    }

    @Override
    protected String task() {
        ContentResolver resolver = RootModule.getContext().getContentResolver();
        String name = null;
        // try-with-resources closes the cursor on every exit path and skips the close when the
        // query returned null.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String column = OpenableColumns.DISPLAY_NAME;
                    final int columnIndex = cursor.getColumnIndex(column);
                    // getColumnIndex returns -1 when the provider doesn't expose DISPLAY_NAME, and
                    // in that case the name stays null.
                    if (columnIndex >= 0) {
                        name = cursor.getString(columnIndex);
                    }
                }
            }
        }
        return name;
    }
}
