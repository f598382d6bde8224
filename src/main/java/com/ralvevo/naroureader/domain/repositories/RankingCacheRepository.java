/*
 * Declares a ranking cache: a CacheDataLoader per RankingType, clearing, and refresh operations
 * that take an interval Supplier. updateRankingIfNeed also takes the current time as a Calendar,
 * and both refreshes may throw I/O, interruption or JSON errors.
 */
package com.ralvevo.naroureader.domain.repositories;

import androidx.core.util.Supplier;

import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.enums.RankingType;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;

public interface RankingCacheRepository extends Repository {
    public CacheDataLoader provideLoader(RankingType category, boolean all);
    public void clear();

    public void update(Supplier interval) throws IOException, InterruptedException, JSONException;

    public void updateRankingIfNeed(RankingType category, Calendar now, Supplier interval) throws IOException, InterruptedException, JSONException;
}
