/*
 * Declares removal of filter condition rows, by condition and type or by writer.
 */
package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.filters.FilterType;

public interface FilterSubDataSource extends DataSource{

    void delete(String[] condition, FilterType[] filterType);

    int deleteByWriter(String writer);
}
