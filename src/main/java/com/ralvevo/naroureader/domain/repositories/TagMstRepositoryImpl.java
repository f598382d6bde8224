/*
 * Passes every tag-master operation straight to the TagMstDataSource from DataSourceModule and
 * adds no logic of its own. The operations are lookups, cursors and loaders by id or parent,
 * insert, delete, rename, bulk update, priority moves and next-priority queries.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.TagMstDataSource;
import com.ralvevo.naroureader.domain.entities.TagMaster;

import java.util.List;

class TagMstRepositoryImpl implements TagMstRepository {
    /**
     * Fetched once when the repository is constructed and held for its lifetime; each method below
     * forwards its arguments and result unchanged.
     */
    private final TagMstDataSource mDS = DataSourceModule.provideTagMst();


    @Override
    public TagMaster get(long id) {
        return mDS.get(id);
    }

    @Override
    public Cursor provideCursor(long[] parentIn) {
        return mDS.provideCursor(parentIn);
    }

    @Override
    public CursorDataLoader provideLoaderByParent(long parent) {
        return mDS.provideLoaderByParent(parent);
    }

    @Override
    public CursorDataLoader provideLoader(long id) {
        return mDS.provideLoader(id);
    }

    @Override
    public Uri put(TagMaster tag) {
        return mDS.put(tag);
    }

    /**
     * Returns whatever String array the data source gives for the deleted ids;
     * DeleteTagMasterUseCase uses it as the tag names to drop from tag filters.
     */
    @Override
    public String[] delete(long[] ids) {
        return mDS.delete(ids);
    }

    @Override
    public int updateName(long id, String newName) {
        return mDS.updateName(id, newName);
    }

    @Override
    public void update(List<TagMaster> entities) {
        mDS.update(entities);
    }

    @Override
    public void updatePriority(List<TagMaster> entities, boolean directionUp) {
        mDS.updatePriority(entities, directionUp);
    }

    @Override
    public int nextPriority(long parent) {
        return mDS.nextPriority(parent);
    }
}
