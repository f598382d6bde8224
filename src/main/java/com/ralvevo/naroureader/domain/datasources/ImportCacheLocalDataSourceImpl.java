/*
 * Keeps imported novel entries in the "temp.cache_import_table" cache through CacheHelper. clear
 * empties the cache, put writes a list tagged with the Import contract and returns CacheHelper's
 * result, and provideLoader returns a loader over the stored rows in the requested order.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;

import java.util.List;

public class ImportCacheLocalDataSourceImpl implements ImportCacheLocalDataSource {
  @Override
  public void clear() {
    CacheHelper.clearCache("temp.cache_import_table");
  }

  @Override
  public int put(List<ListBean> ncodes) {
    return CacheHelper.putCache(
      "temp.cache_import_table",
      ncodes,
      Content.Contract.Import
    );
  }

  @Override
  public CacheDataLoader provideLoader(boolean desc) {
    return CacheHelper.getCache(
      "temp.cache_import_table",
      desc,
      false
    );
  }
}
