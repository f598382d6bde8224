/*
 * Declares a local cache of imported ListBean entries that can be stored, loaded (optionally
 * asynchronously) and cleared.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;

import java.util.List;

public interface ImportCacheLocalDataSource extends DataSource {
    int put(List<ListBean> beans);

    CacheDataLoader provideLoader(boolean async);

    void clear();
}
