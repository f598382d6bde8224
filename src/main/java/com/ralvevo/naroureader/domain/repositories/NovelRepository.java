/*
 * Declares the novel store used by the rest of the app. It covers single-novel lookups by ncode or
 * by numeric id, Cursor and CursorDataLoader providers for list and writer screens, counters,
 * status, cache-setting, bookmark and full-text updates, and insert and delete. It also exchanges
 * Modification records keyed by ncode. In the implementation in this package, every method except
 * the two Modification ones goes to NovelDataSource, and those two go to the remote service data
 * source.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.nrspb.Modification;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.FilterManager;

import java.util.List;
import java.util.Map;

public interface NovelRepository extends Repository {
    ListBean get(String ncode);

    ListBean get(long id);

    ListBean getArchive(String ncode);

    Cursor getCursor(String ncode);

    Cursor getCursor(long id);

    Cursor getCursorByUserID(String userID);

    String getNcode(long id);

    int getCacheMode(long id);

    int getCount();

    List<String> getNotificationList(boolean nopic);

    CursorDataLoader provideKeywordsLoader(String keywords);

    Cursor provideListCursorOrderByDivision();

    Cursor provideArchiveNcodeCursor();

    Cursor provideExpiredCursor(String interval);

    /**
     * The ncodes of the novels whose del_flg is one of the given values, taken as varargs; an
     * existing array can be passed directly.
     */
    Cursor provideNcodeCursor(String... delFlgs);

    CursorDataLoader provideListLoader(FilterManager filterManager, long division, String sort, String keywords);

    CursorDataLoader provideByWriterListLoader(FilterManager filterManager, long division, String sort, String Ncode);

    CursorDataLoader provideWriterListCursor(FilterManager filterManager, long division, String sort, String keywords);

    Cursor provideProblematicListCursor();

    int getProblematicCount();

    CursorDataLoader provideWriterLoader(String writer, List<String> ncodes);

    int updateWithoutNotify(ListBean listBean, boolean isDiffOnly);

    int updateWithoutNotify(String ncode, ContentValues cv);

    int updateShiori(ListBean listBean);

    int updateStatus(String Ncode, String status, String remote);

    int updateStatus(long[] keys, String status, String remote);

    void updateStatusNotified();

    int updateCacheSetting(ListBean listBean);

    void updateCacheSettings(long[] keys, CacheSetting cs);

    void updateFts(ListBean listBean);

    Uri put(ListBean listBean);

    int delete(String ncode);

    int deleteArchive(String ncode);

    /**
     * The result is keyed by each returned Modification's ncode. An ncode the service sends
     * nothing for is left out of the map, so callers must handle a missing key.
     */
    Map<String, Modification> getModification(List<String> ncodeList);

    /**
     * Sends the records to the remote service and returns its success flag unchanged.
     */
    boolean putModification(List<Modification> data);
}
