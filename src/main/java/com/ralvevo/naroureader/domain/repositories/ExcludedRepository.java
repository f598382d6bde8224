/*
 * Declares storage for Excluded entries: one loader query by type and two strings, one by user id
 * and api, and put, update and delete for either a single value or an array.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.enums.ExcludedType;

public interface ExcludedRepository extends Repository {

    CursorDataLoader load(ExcludedType type, String userID, String userName);

    CursorDataLoader byUserID(String userID, String api);

    void put(Excluded value);

    void put(Excluded[] value);

    void update(Excluded value);

    void update(Excluded[] value);

    void delete(Excluded value);

    void delete(Excluded[] value);
}
