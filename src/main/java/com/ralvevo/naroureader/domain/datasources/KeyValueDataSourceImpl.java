/*
 * Implements the key-value store over one "kv_table" reached through SqlProvider URIs, with
 * columns k, v and update_datetime. Most public methods map a fixed key, or a key derived from
 * RankingType, onto four private helpers: get reads v for one key, getLong parses that text with a
 * default, put writes a row with a replace conflict policy, and delete removes rows by a key list.
 * put stores every value as its toString text, so numbers round-trip through toString and
 * Long.parseLong.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;

import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.utils.DateUtil;

class KeyValueDataSourceImpl implements KeyValueDataSource {
  @Override
  public String latestCheckedAt() {
    return get("new_post_checked_at");
  }

  @Override
  public void latestCheckedAt(String timeString) {
    put("new_post_checked_at", timeString);
  }

  @Override
  public long lastUpdatedAt() {
    // An absent or unparsable value reads as 0.
    return getLong("watch_list_updated_at", 0);
  }

  @Override
  public void lastUpdatedAt(long timestamp) {
    put("watch_list_updated_at", timestamp);
  }

  @Override
  public boolean needMigrateWatchListCache() {
    // The flag is set whenever a row exists for this key, whatever its value, so clearing it means
    // deleting the row rather than storing a false value.
    return get("watch_list_cache_need_to_move") != null;
  }

  @Override
  public void markWatchListCacheMigrated() {
    // Builds the delete directly with a literal where clause instead of the delete helper; the key
    // is fixed text, so no selection argument is bound.
    SqlArgs.Delete delete = SqlArgs.Delete.obtain();
    delete.where = "k = 'watch_list_cache_need_to_move'";
    delete.uri = SqlProvider.Contract.KeyValue.toUri("kv_table");
    DataSourceUtil.delete(delete);
  }

  @Override
  public long getLastFilterNovel() {
    return getLong("last_filter_novel", 0);
  }

  @Override
  public long getLastFilterByWriter() {
    return getLong("last_filter_by_writer", 0);
  }

  @Override
  public long getLastFilterWriter() {
    return getLong("last_filter_writer", 0);
  }

  @Override
  public void putLastFilterNovel(long value) {
    put("last_filter_novel", value);
  }

  @Override
  public void putLastFilterByWriter(long value) {
    put("last_filter_by_writer", value);
  }

  @Override
  public void putLastFilterWriter(long value) {
    put("last_filter_writer", value);
  }

  @Override
  public long getCurrentTag() {
    return getLong("tag_current", 0);
  }

  @Override
  public void putCurrentTag(long value) {
    put("tag_current", value);
  }

  @Override
  public long getFavoriteTag() {
    return getLong("tag_favorite", 0);
  }

  @Override
  public void putFavoriteTag(long value) {
    put("tag_favorite", value);
  }

  @Override
  public long getRankingRankCachedAt(RankingType type) {
    // Each ranking type supplies its own key, so every type keeps a separate timestamp, and an
    // unset type reads as 0.
    return getLong(type.keyRankCachedAt(), 0);
  }

  @Override
  public void putRankingRankCachedAt(RankingType type, long timestamp) {
    put(type.keyRankCachedAt(), timestamp);
  }

  @Override
  public void deleteRankingRankCachedAt(RankingType... types) {
    // The early return on null or empty input matters, because delete would otherwise call
    // substring(1) on an empty builder and throw.
    if (types == null || types.length == 0) return;
    int length = types.length;
    // Keys follow the order of the types; a repeated type only repeats a key inside the in-list.
    String[] keys = new String[length];

    for (int i = 0; i < length; i++) {
      keys[i] = types[i].keyRankCachedAt();
    }

    delete(keys);
  }

  @Override
  public long getRankingNovelCachedAt(RankingType type) {
    return getLong(type.keyNovelCachedAt(), 0);
  }

  @Override
  public void putRankingNovelCachedAt(RankingType type, long timestamp) {
    put(type.keyNovelCachedAt(), timestamp);
  }

  @Override
  public void deleteRankingNovelCachedAt(RankingType... types) {
    // This uses the same guard as deleteRankingRankCachedAt, but the keys come from
    // keyNovelCachedAt, so rank and novel timestamps are cleared independently.
    if (types == null || types.length == 0) return;
    int length = types.length;
    String[] keys = new String[length];

    for (int i = 0; i < length; i++) {
      keys[i] = types[i].keyNovelCachedAt();
    }

    delete(keys);
  }


  // ==================================================
  // <editor-fold desc="Utility methods">
  private long getLong(String key, long defaultValue) {
    try {
      String value = get(key);
      if (value != null) return Long.parseLong(value);
    } catch (NumberFormatException e) {
      /* ignore */
    }
    return defaultValue;
  }

  /**
   * Returns the v text of the first matching row, or null when the query yields no cursor or no
   * rows; try-with-resources closes the cursor on every path.
   */
  private String get(String key) {
    String result = null;

    SqlArgs.Select select = SqlArgs.Select.obtain();
    // The key is bound as a selection argument rather than concatenated into the clause.
    select.selection = "k = ?";
    select.selectionArgs.add(key);
    select.columns = new String[]{"v"};
    select.uri = SqlProvider.Contract.KeyValue.toUri("kv_table");

    try (Cursor c = DataSourceUtil.query(select)) {
      if (c != null && c.moveToFirst()) {
        result = c.getString(0);
      }
    }

    return result;
  }

  /**
   * value must be non-null because toString is called on it. A long 42 is stored as "42", which
   * getLong parses back to 42, and every write also refreshes update_datetime.
   */
  private void put(String key, Object value) {
    SqlArgs.Insert insert = SqlArgs.Insert.obtain();
    insert.values.put("k", key);
    insert.values.put("v", value.toString());
    insert.values.put("update_datetime", DateUtil.getDateString());

    // CONFLICT_REPLACE makes SQLite replace a conflicting row instead of failing the insert.
    insert.uri = SqlProvider.Contract.KeyValue.builder("kv_table")
      .conflictFlag(5 /* SQLiteDatabase.CONFLICT_REPLACE */)
      .withoutNotify()
      .build();

    DataSourceUtil.insert(insert);
  }

  /**
   * Adds one placeholder per key. For two keys the loop builds ",?,?", substring(1) turns that
   * into "k in(?,?)", and the keys are bound in the same order. Callers must pass at least one
   * key.
   */
  private void delete(String... keys) {
    SqlArgs.Delete delete = SqlArgs.Delete.obtain();
    StringBuilder builder = new StringBuilder();
    for (String key : keys) {
      builder.append(',').append('?');
      delete.selectionArgs.add(key);
    }
    delete.where = "k in(" + builder.substring(1) + ')';

    delete.uri = SqlProvider.Contract.KeyValue.toUri("kv_table");
    DataSourceUtil.delete(delete);
  }
  // </editor-fold>
}
