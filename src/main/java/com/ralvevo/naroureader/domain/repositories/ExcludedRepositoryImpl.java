/*
 * Forwards Excluded storage calls to the data source from
 * DataSourceModule.provideFavoriteExcluded, changing nothing except the api value in byUserID.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.ExcludedDataSource;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.utils.ApiUtil;

public class ExcludedRepositoryImpl implements ExcludedRepository {
    private final ExcludedDataSource mDS;

    public ExcludedRepositoryImpl() {
        mDS = DataSourceModule.provideFavoriteExcluded();
    }

    @Override
    public CursorDataLoader load(ExcludedType type, String api, String userID) {
        // Arguments go through in their declared order with no mapping, unlike byUserID. The local
        // names differ from the interface's, but only position matters.
        return mDS.load(type, api, userID);
    }

    @Override
    public CursorDataLoader byUserID(String userID, String api) {
        // The api string is converted through ApiUtil.mapDiv before the query, so the data source
        // sees the mapped value instead of the caller's.
        return mDS.byUserID(userID, ApiUtil.mapDiv(api));
    }

    @Override
    public void put(Excluded value) {
        mDS.put(value);
    }

    @Override
    public void put(Excluded[] values) {
        mDS.put(values);
    }

    @Override
    public void update(Excluded value) {
        mDS.update(value);
    }

    @Override
    public void update(Excluded[] values) {
        mDS.update(values);
    }

    @Override
    public void delete(Excluded value) {
        mDS.delete(value);
    }

    @Override
    public void delete(Excluded[] values) {
        mDS.delete(values);
    }
}
