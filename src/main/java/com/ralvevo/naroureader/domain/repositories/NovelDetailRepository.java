/*
 * Declares detail storage for each work, keyed by a string id: chapter titles by episode, a note,
 * inserts and updates, deleting entries after an episode, a cache transaction with chapter-cache
 * inserts, and a getter and setter for the suggestionUpdatedAt string.
 */
package com.ralvevo.naroureader.domain.repositories;

public interface NovelDetailRepository extends Repository {
    String getChapterTitle(String id, int episode);

    String getNote(String id);

    void update(String id, int episode, String value);

    void insert(String id, int episode, String value);

    void insertNote(String[] id, String value);

    int deleteAfter(String id, int episode);

    void beginCacheTransaction();

    boolean commitCacheTransaction();

    void insertChapterCache(String id, int episode, String value);

    String suggestionUpdatedAt(String id);

    void suggestionUpdatedAt(String id, String value);
}
