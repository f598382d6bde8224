/*
 * Declares tag_mst access: single and multi-seq reads, loaders for one tag or a parent's children,
 * inserts and bulk updates, priority helpers, and a delete that returns the removed seq values.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.TagMaster;

import java.util.List;

public interface TagMstDataSource extends DataSource {
    // data.
    TagMaster get(long seq);

    Cursor provideCursor(long[] seq);

    CursorDataLoader provideLoaderByParent(long parent);

    CursorDataLoader provideLoader(long seq);

    // put/update.
    Uri put(TagMaster data);

    void update(List<TagMaster> list);

    void updatePriority(List<TagMaster> list, boolean notify);

    int updateName(long seq, String newName);

    int nextPriority(long parent);

    // delete.
    String[] delete(long[] seq);
}
