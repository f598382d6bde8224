/*
 * Interface for tag masters, which belong to a filter sub and may have a parent. It covers
 * loaders, priority order, renaming, bulk updates and deletion.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.TagMaster;

import java.util.List;

public interface TagMstRepository extends Repository {

    CursorDataLoader provideLoader(long filterSubId);

    CursorDataLoader provideLoaderByParent(long tagMstId);

    int nextPriority(long filterSubId);

    Uri put(TagMaster tagMst);

    int updateName(long tagMstId, String name);

    /**
     * Takes several ids at once and returns an array of strings.
     */
    String[] delete(long[] tagMstIds);

    TagMaster get(long tagMstId);

    void update(List<TagMaster> tagMasters);

    void updatePriority(List<TagMaster> tagMasters, boolean isAny);

    Cursor provideCursor(long[] tagMstIds);
}
