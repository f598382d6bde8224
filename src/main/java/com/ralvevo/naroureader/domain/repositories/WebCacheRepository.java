/*
 * Contract for cached page text, addressed by session id, update time, ncode and page number. Old
 * text can be cleared by current session or by one novel's latest update time.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.utils.cache.Cache;

import java.io.IOException;

import org.json.JSONException;

public interface WebCacheRepository extends Repository {
    void putText(long sessionId, String updatedAt, String ncode, int pageNo, Cache entity) throws IOException, JSONException;

    Cache getText(long sessionId, String updatedAt, String ncode, int pageNo);

    void clearOldText(long currentSessionId);

    void clearOldText(String latestUpdatedAt, String ncode);
}
