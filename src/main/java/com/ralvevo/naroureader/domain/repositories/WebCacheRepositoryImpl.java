/*
 * Forwards every call unchanged to the WebCacheDataSource given to its package-private
 * constructor.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.domain.datasources.WebCacheDataSource;
import com.ralvevo.naroureader.utils.cache.Cache;

import java.io.IOException;

import org.json.JSONException;

public class WebCacheRepositoryImpl implements WebCacheRepository {
    /**
     * The only backing store; the repository keeps no state of its own.
     */
    private final WebCacheDataSource ds;

    WebCacheRepositoryImpl(WebCacheDataSource ds) {
        this.ds = ds;
    }

    @Override
    public void putText(long sessionId, String updatedAt, String ncode, int pageNo, Cache entity) throws IOException, JSONException {
        ds.putText(sessionId, updatedAt, ncode, pageNo, entity);
    }

    @Override
    public Cache getText(long sessionId, String updatedAt, String ncode, int pageNo) {
        return ds.getText(sessionId, updatedAt, ncode, pageNo);
    }

    @Override
    public void clearOldText(long currentSessionId) {
        ds.clearOldText(currentSessionId);
    }

    @Override
    public void clearOldText(String latestUpdatedAt, String ncode) {
        ds.clearOldText(latestUpdatedAt, ncode);
    }
}
