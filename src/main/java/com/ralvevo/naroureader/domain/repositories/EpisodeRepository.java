/*
 * Declares episode storage for a work identified by a string id and an episode number: single
 * lookup, a cursor and a list loader, a count, a cache insert, delete, an update without
 * notification, a status update with three flags, and a cache transaction begin/commit pair.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;

import androidx.loader.content.Loader;

import com.ralvevo.naroureader.beans.NovelBean;

public interface EpisodeRepository extends Repository {

    NovelBean get(String id, int episode);

    Cursor provideCursor(String id, int episode);

    Loader provideListLoader(String id, int episode);

    int getCount(String id);

    void insertCache(NovelBean value);

    int delete(String id, int episode);

    void updateWithoutNotify(NovelBean value);

    void updateEpisodeStatus(String id, int episode, String status, boolean updateTime, boolean readTime, boolean bookmark);

    void beginCacheTransaction();

    boolean commitCacheTransaction();
}
