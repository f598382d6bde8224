/*
 * Contract for the watch list: loaders over cached novel data, the unconfirmed count, stored check
 * and update timestamps, and querying and saving new posts. It also covers deletion, fetching
 * novel info into the cache, cleanup and a cache migration.
 */
package com.ralvevo.naroureader.domain.repositories;

import androidx.core.util.Pair;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.nrspb.NewPost;

import java.io.IOException;
import java.util.List;

public interface WatchListRepository extends Repository {
    CacheDataLoader provideLoader(boolean onr18, String rowID);

    int unconfirmedCount();

    String latestCheckedAt();

    void latestCheckedAt(String value);

    long lastUpdatedAt();

    void lastUpdatedAt(long time);

    void setAllNotified();

    Pair newPost(Iterable<String> ncodes, String userID);

    void newPost(List<NewPost> posts);

    void delete(String ncode);

    /**
     * Declares IOException and InterruptedException, so callers must handle both network or parse
     * failures and interruption.
     */
    void cache(Supplier backgroundTaskCallback) throws IOException, InterruptedException;

    void cleanup();

    boolean migrateCacheFromOldDB();
}
