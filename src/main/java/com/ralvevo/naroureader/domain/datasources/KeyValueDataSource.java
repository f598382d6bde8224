/*
 * Declares a small store of app state. It holds a new-post check time string, a watch-list update
 * time, a one-shot watch-list migration flag, the last filter choices, the current and favorite
 * tags, and per-ranking-type cache timestamps. Each value has a getter and a setter, and the
 * varargs delete methods clear the timestamps of several ranking types at once.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.enums.RankingType;

public interface KeyValueDataSource extends DataSource {
  String latestCheckedAt();

  void latestCheckedAt(String timeString);

  long lastUpdatedAt();

  void lastUpdatedAt(long timestamp);

  boolean needMigrateWatchListCache();

  void markWatchListCacheMigrated();

  long getLastFilterNovel();

  long getLastFilterByWriter();

  long getLastFilterWriter();

  void putLastFilterNovel(long value);

  void putLastFilterByWriter(long value);

  void putLastFilterWriter(long value);

  long getCurrentTag();

  void putCurrentTag(long value);

  long getFavoriteTag();

  void putFavoriteTag(long value);

  long getRankingRankCachedAt(RankingType type);

  void putRankingRankCachedAt(RankingType type, long date);

  void deleteRankingRankCachedAt(RankingType... types);

  long getRankingNovelCachedAt(RankingType type);

  void putRankingNovelCachedAt(RankingType type, long date);

  void deleteRankingNovelCachedAt(RankingType... types);
}
