/*
 * Forwards both delete operations to a FilterSubDataSourceImpl. Each instance builds its own data
 * source instead of getting one from DataSourceModule.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.domain.datasources.FilterSubDataSource;
import com.ralvevo.naroureader.domain.datasources.FilterSubDataSourceImpl;
import com.ralvevo.naroureader.filters.FilterType;

public class FilterSubRepositoryImpl implements FilterSubRepository {
    private final FilterSubDataSource mDS;

    FilterSubRepositoryImpl() {
        mDS = new FilterSubDataSourceImpl();
    }

    @Override
    public void delete(String[] like, FilterType... filterTypes) {
        mDS.delete(like, filterTypes);
    }

    @Override
    public int deleteByWriter(String userId) {
        return mDS.deleteByWriter(userId);
    }
}
