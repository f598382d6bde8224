/*
 * Declares storage for cached watch entries: a filtered loader, bulk put, deletes by user ID or
 * age, lookup of cached IDs without a favorite_writer row, and migration from an older database.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;

import java.util.List;

public interface WatchCacheLocalDataSource extends DataSource {
    CacheDataLoader provideLoader(boolean showAll, String orderby);

    int put(List<ListBean> beans);

    void delete(String... userIDs);

    void deleteBefore(String registDatetime);

    String[] unmanagedUserIDs();

    boolean migrateCacheFromOldDB();
}
