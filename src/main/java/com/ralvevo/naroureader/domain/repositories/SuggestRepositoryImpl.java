/*
 * Passes each suggestion call straight to the data source from DataSourceModule. No logic of its
 * own.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.SuggestDataSource;

import java.util.List;
import java.util.Map;

public class SuggestRepositoryImpl implements SuggestRepository {

    /**
     * The data source is taken once, when the repository is built.
     */
    private final SuggestDataSource mDS = DataSourceModule.provideSuggest();

    @Override
    public List<ListBean> get(int limit) {
        return mDS.get(limit);
    }

    @Override
    public void put(String word, Map<String, List<String>> map, String judge) {
        mDS.put(word, map, judge);
    }

    @Override
    public void cleanup(String word) {
        mDS.cleanup(word);
    }
}
