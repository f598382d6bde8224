/*
 * Declares storage for favourite writers: loaders for one user id or several, a map of users keyed
 * by string, and put, update and delete for single or multiple entries.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;

import java.util.Map;

public interface FavoriteWriterRepository extends Repository {
    CursorDataLoader load(String userID, String api);

    CursorDataLoader load(String[] userIDs, String api);

    Map<String, FavoriteWriter> getUsers();

    void put(FavoriteWriter value);

    void put(FavoriteWriter[] values);

    void update(FavoriteWriter... value);

    void delete(FavoriteWriter value);

    void delete(FavoriteWriter[] values);
}
