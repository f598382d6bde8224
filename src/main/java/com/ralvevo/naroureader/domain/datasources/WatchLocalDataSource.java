/*
 * Declares local watch data operations: counting unconfirmed posts, finding unmanaged or uncached
 * user IDs, storing NewPost lists, marking all notified, and deleting by user ID or age.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.nrspb.NewPost;

import java.util.List;
import java.util.Map;

public interface WatchLocalDataSource extends DataSource {
    int unconfirmedCount();

    String[] unmanagedUserIDs();

    Map<String, NewPost> notCached(String[] userIDs);

    void put(List<NewPost> list);

    void setAllNotified();

    void delete(String... userIDs);

    void deleteBefore(String registDatetime);
}
