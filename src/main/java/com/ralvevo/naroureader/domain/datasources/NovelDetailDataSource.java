/*
 * Declares per-novel, per-episode storage: chapter titles, chapter cache entries, notes written to
 * several ncodes at once, suggestion timestamps, and deletion of episodes after a given one. Cache
 * writes can be grouped in a transaction that is begun and then committed.
 */
package com.ralvevo.naroureader.domain.datasources;

public interface NovelDetailDataSource extends DataSource {
  void update(String ncode, int episode, String title);

  void insert(String ncode, int episode, String title);

  String getChapterTitle(String ncode, int episode);

  void insertChapterCache(String ncode, int episode, String extend);

  String getNote(String ncode);

  void insertNote(String[] ncodes, String note);

  int deleteAfter(String ncode, int episode);

  String suggestionUpdatedAt(String ncode);

  void suggestionUpdatedAt(String ncode, String updatedAt);

  void beginCacheTransaction();

  boolean commitCacheTransaction();
}
