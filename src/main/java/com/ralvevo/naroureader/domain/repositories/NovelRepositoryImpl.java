/*
 * Implements NovelRepository by forwarding each lookup, cursor, loader, update, insert and delete
 * call unchanged to the NovelDataSource and returning its result as is. Only the two Modification
 * methods use the remote service data source instead. getModification turns the service's list
 * into a map keyed by ncode, and putModification passes the list through for reporting. The class
 * holds no state beyond the two data sources fixed at construction, and it is package-private, so
 * callers reach it through the NovelRepository interface.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.datasources.NarouReaderServiceDataSource;
import com.ralvevo.naroureader.domain.datasources.NovelDataSource;
import com.ralvevo.naroureader.nrspb.Modification;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NovelRepositoryImpl implements NovelRepository {
    /**
     * Target of every call except getModification and putModification.
     */
    private final NovelDataSource mDS;
    /**
     * Used only by getModification and putModification.
     */
    private final NarouReaderServiceDataSource nrPB;

    NovelRepositoryImpl(NovelDataSource ds, NarouReaderServiceDataSource nrPB) {
        mDS = ds;
        this.nrPB = nrPB;
    }

    @Override
    public ListBean get(String ncode) {
        return mDS.get(ncode);
    }

    @Override
    public ListBean get(long division) {
        return mDS.get(division);
    }

    @Override
    public ListBean getArchive(String ncode) {
        return mDS.getArchive(ncode);
    }

    @Override
    public Cursor getCursor(String ncode) {
        return mDS.getCursor(ncode);
    }

    @Override
    public Cursor getCursor(long division) {
        return mDS.getCursor(division);
    }

    @Override
    public Cursor getCursorByUserID(String userID) {
        return mDS.getCursorByUserID(userID);
    }

    @Override
    public String getNcode(long division) {
        return mDS.getNcode(division);
    }

    @Override
    public int getCacheMode(long division) {
        return mDS.getCacheMode(division);
    }

    @Override
    public int getCount() {
        return mDS.getCount();
    }

    @Override
    public List<String> getNotificationList(boolean nopic) {
        return mDS.getNotificationList(nopic);
    }

    @Override
    public CursorDataLoader provideKeywordsLoader(String where) {
        return mDS.provideKeywordsLoader(where);
    }

    @Override
    public Cursor provideListCursorOrderByDivision() {
        return mDS.provideListCursorOrderByDivision();
    }

    @Override
    public CursorDataLoader provideListLoader(FilterManager fman, long order, String selection, String sub_selection) {
        return mDS.provideListLoader(fman, order, selection, sub_selection);
    }

    @Override
    public CursorDataLoader provideByWriterListLoader(FilterManager fman, long order, String selection, String sub_selection) {
        return mDS.provideByWriterListLoader(fman, order, selection, sub_selection);
    }

    @Override
    public CursorDataLoader provideWriterListCursor(FilterManager fman, long order, String selection, String sub_selection) {
        return mDS.provideWriterListCursor(fman, order, selection, sub_selection);
    }

    @Override
    public Cursor provideProblematicListCursor() {
        return mDS.provideProblematicListCursor();
    }

    @Override
    public int getProblematicCount() {
        return mDS.getProblematicCount();
    }

    @Override
    public Cursor provideNcodeCursor(String[] values) {
        return mDS.provideNcodeCursor(values);
    }

    @Override
    public Cursor provideExpiredCursor(String orderBy) {
        return mDS.provideExpiredCursor(orderBy);
    }

    @Override
    public Cursor provideArchiveNcodeCursor() {
        return mDS.provideArchiveNcodeCursor();
    }

    @Override
    public CursorDataLoader provideWriterLoader(String Ncode, List<String> tags) {
        return mDS.provideWriterLoader(Ncode, tags);
    }

    @Override
    public int updateWithoutNotify(ListBean listBean, boolean isDiffOnly) {
        return mDS.updateWithoutNotify(listBean, isDiffOnly);
    }

    @Override
    public int updateWithoutNotify(String Ncode, ContentValues cv) {
        return mDS.updateWithoutNotify(Ncode, cv);
    }

    @Override
    public int updateShiori(ListBean listBean) {
        return mDS.updateShiori(listBean);
    }

    /**
     * Arguments go to the data source in the order they arrive, whatever the parameter names here.
     */
    @Override
    public int updateStatus(String Ncode, String remote, String memo) {
        return mDS.updateStatus(Ncode, remote, memo);
    }

    @Override
    public int updateStatus(long[] keys, String remote, String memo) {
        return mDS.updateStatus(keys, remote, memo);
    }

    @Override
    public void updateStatusNotified() {
        mDS.updateStatusNotified();
    }

    @Override
    public int updateCacheSetting(ListBean listBean) {
        return mDS.updateCacheSetting(listBean);
    }

    @Override
    public void updateCacheSettings(long[] keys, CacheSetting cs) {
        mDS.updateCacheSettings(keys, cs);
    }

    @Override
    public void updateFts(ListBean listBean) {
        mDS.updateFts(listBean);
    }

    @Override
    public Uri put(ListBean listBean) {
        return mDS.put(listBean);
    }

    @Override
    public int delete(String ncode) {
        return mDS.delete(ncode);
    }

    @Override
    public int deleteArchive(String ncode) {
        return mDS.deleteArchive(ncode);
    }

    @Override
    public Map<String, Modification> getModification(List<String> ncodeList) {
        // The capacity is sized to the requested list, one slot per ncode asked for. It is only a
        // hint, so a response with more records still fits.
        Map<String, Modification> ret = new HashMap<>(ncodeList.size());
        // An ncode the service returns no record for is simply absent from the map. If two records
        // share an ncode, the later one in the response replaces the earlier, so the map can hold
        // fewer entries than the response.
        for (Modification data : nrPB.getModification(ncodeList)) {
            ret.put(data.getNCode(), data);
        }
        return ret;
    }

    @Override
    public boolean putModification(List<Modification> data) {
        // The boolean is whatever reportModification returns; nothing is retried or cached here.
        return nrPB.reportModification(data);
    }
}
