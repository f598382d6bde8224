/*
 * Declares an import cache: clearing it, filling it from a remote fetch, storing a list directly,
 * providing a loader, a spoil lookup by url that returns a Pair, and restoring it. The fetching
 * methods may throw IO, interrupt, JSON or URI errors.
 */
package com.ralvevo.naroureader.domain.repositories;

import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;

public interface ImportCacheRepository extends Repository {

    void clear();

    void cache(List<ListBean> result, boolean spoil, ListBean header, Supplier param) throws IOException, InterruptedException, JSONException;

    void put(List<ListBean> result);

    CacheDataLoader provideLoader(boolean maintenance);

    Pair spoil(String url, ListBean header, Supplier param) throws IOException, InterruptedException, URISyntaxException;

    void restore();

}
