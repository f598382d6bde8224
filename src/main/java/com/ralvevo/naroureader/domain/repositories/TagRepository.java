/*
 * Contract for links between tags and novels, keyed by an ncode and a tag sequence. It covers
 * cursor queries, deletes and inserts, plus bulk variants that can skip change notification.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

public interface TagRepository extends Repository {
    Cursor provideCursor(String ncode);
    Cursor provideCursor(String ncode, long tagSeq);

    int delete(String ncode, long tagSeq);
    void deleteWithoutNotify(String ncode, long[] tags);

    Uri put(String ncode, long tagSeq);
    void put(String ncode, long[] tagSeq, boolean notice);
}
