/*
 * Declares the novel store. It covers lookups by ncode or row id and cursors over single novels,
 * archives, expired or problematic entries. It also offers CursorDataLoaders for keyword, writer
 * and filtered, sorted list views scoped to a table name. Writes include inserts that return a
 * Uri, full-text index updates, deletes of active and archived entries, and updates of bookmarks,
 * cache settings and status, some of them without change notification. Count methods report the
 * total and the problematic entries.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.List;

public interface NovelDataSource extends DataSource {
  ListBean get(String ncode);

  ListBean get(long id);

  ListBean getArchive(String ncode);

  /**
   * The cursor-returning methods hand an Android Cursor to the caller, who must close it to
   * release its resources.
   */
  Cursor getCursor(String ncode);

  Cursor getCursor(long id);

  Cursor getCursorByUserID(String userID);

  Cursor provideArchiveNcodeCursor();

  Cursor provideExpiredCursor(String expired);

  Cursor provideListCursorOrderByDivision();

  Cursor provideNcodeCursor(String[] delFlgs);

  Cursor provideProblematicListCursor();

  CursorDataLoader provideKeywordsLoader(String keywords);

  CursorDataLoader provideWriterLoader(String userID, List<String> unspoiled);

  CursorDataLoader provideListLoader(
    FilterManager filter, long today,
    String sortBy, String tableName
  );

  CursorDataLoader provideByWriterListLoader(
    FilterManager filter, long today,
    String sortBy, String tableName
  );

  CursorDataLoader provideWriterListCursor(
    FilterManager filter, long today,
    String sortBy, String tableName
  );

  Uri put(ListBean combinedBeans);

  void updateFts(ListBean listBean);

  String getNcode(long id);

  int getCacheMode(long id);

  int getCount();

  List<String> getNotificationList(boolean isDeleteRequested);

  int delete(String ncode);

  int deleteArchive(String ncode);

  int updateWithoutNotify(ListBean listBean, boolean isArchived);

  int updateWithoutNotify(String ncode, ContentValues values);

  int updateShiori(ListBean listBean);

  int updateCacheSetting(ListBean cacheSettings);

  void updateCacheSettings(long[] ids, CacheSetting setting);

  int updateStatus(long[] idList, String mode, String updatedAt);

  int updateStatus(String ncode, String mode, String updatedAt);

  void updateStatusNotified();

  int getProblematicCount();
}
