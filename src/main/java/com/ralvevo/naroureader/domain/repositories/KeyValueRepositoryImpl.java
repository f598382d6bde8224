/*
 * Reads and writes stored long values through a KeyValueDataSource from DataSourceModule. Every
 * method forwards directly except putLastFilter, which picks the storage call by list type.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.KeyValueDataSource;
import com.ralvevo.naroureader.enums.ListType;

class KeyValueRepositoryImpl implements KeyValueRepository {
    private final KeyValueDataSource ds;

    KeyValueRepositoryImpl() {
        ds = DataSourceModule.provideKeyValue();
    }

    @Override
    public long getLastFilterNovel() {
        return ds.getLastFilterNovel();
    }

    @Override
    public long getLastFilterByWriter() {
        return ds.getLastFilterByWriter();
    }

    @Override
    public long getLastFilterWriter() {
        return ds.getLastFilterWriter();
    }

    @Override
    public void putLastFilter(ListType listType, long id) {
        // A null listType throws NullPointerException here, because switching on a null enum does.
        switch (listType) {
            case Writer:
                ds.putLastFilterWriter(id);
                break;
            case ByWriter:
                ds.putLastFilterByWriter(id);
                break;
            // Any type other than Writer or ByWriter lands here. For example,
            // putLastFilter(ListType.Writer, 7) calls putLastFilterWriter(7), while any other
            // non-ByWriter type calls putLastFilterNovel(7).
            default:
                ds.putLastFilterNovel(id);
                break;
        }
    }

    @Override
    public long getCurrentTag() {
        return ds.getCurrentTag();
    }

    @Override
    public void putCurrentTag(long tag) {
        ds.putCurrentTag(tag);
    }

    @Override
    public long getFavoriteTag() {
        return ds.getFavoriteTag();
    }

    @Override
    public void putFavoriteTag(long tag) {
        ds.putFavoriteTag(tag);
    }
}
