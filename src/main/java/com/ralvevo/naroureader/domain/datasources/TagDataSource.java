/*
 * Declares the tag_table operations keyed by ncode and seq: cursor queries, single and batch
 * inserts, and single and notification-free batch deletes.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;
import android.net.Uri;

public interface TagDataSource extends DataSource {
    Cursor provideCursor(String ncode);

    Cursor provideCursor(String ncode, long seq);

    int delete(String ncode, long seq);

    void deleteWithoutNotify(String ncode, long[] seq);

    Uri put(String ncode, long seq);

    void put(String ncode, long[] seq, boolean notice);
}
