/*
 * Declares deletion of filter sub-entries, either by string patterns and filter types or by
 * writer.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.filters.FilterType;

public interface FilterSubRepository extends Repository {
    void delete(String[] l, FilterType... t);

    int deleteByWriter(String userId);
}
