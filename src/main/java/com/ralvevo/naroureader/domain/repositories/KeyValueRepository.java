/*
 * Declares stored long values: the last filter id for each of three list kinds, a current tag and
 * a favourite tag, with getters and setters.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.enums.ListType;

public interface KeyValueRepository extends Repository {
    long getLastFilterNovel();

    long getLastFilterByWriter();

    long getLastFilterWriter();

    void putLastFilter(ListType listType, long id);

    long getCurrentTag();

    void putCurrentTag(long tag);

    long getFavoriteTag();

    void putFavoriteTag(long tag);
}
