/*
 * Declares storage for cached page text keyed by session, update stamp, ncode and page, with two
 * ways to drop entries that are no longer current.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.utils.cache.Cache;

import java.io.IOException;

import org.json.JSONException;

public interface WebCacheDataSource extends DataSource {
    Cache getText(long sessionId, String updatedAt, String ncode, int page);

    void putText(long sessionId, String updatedAt, String ncode, int page, Cache cache) throws IOException, JSONException;

    void clearOldText(long sessionId);

    void clearOldText(String updatedAt, String ncode);
}
