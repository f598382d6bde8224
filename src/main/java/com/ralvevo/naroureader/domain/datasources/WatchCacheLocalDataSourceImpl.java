/*
 * Keeps cached watch entries in cache_watch_table of the main database. The loader joins the cache
 * with watch, favorite_writer and list_table and filters on list_table's del_flg, while the other
 * methods query and delete the table directly. migrateCacheFromOldDB copies rows from a separate
 * cache database through the same CacheHelper.putCache path that put uses.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.CacheDbHelper;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.DbOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class WatchCacheLocalDataSourceImpl implements WatchCacheLocalDataSource {
    @Override
    public int put(List<ListBean> beans) {
        return CacheHelper.putCache("cache_watch_table", beans, Content.Contract.Watch);
    }

    @Override
    public CacheDataLoader provideLoader(boolean showAll, String orderBy) {
        try (SqlArgs.Select args = SqlArgs.Select.obtain()) {
            // list_table's del_flg is aliased to m_del_flg so it stays a distinct column next to
            // the w.* and ctb.* columns.
            args.columns = new String[]{"w.*", "ctb.*", "mtb.del_flg m_del_flg"};

            StringBuilder selection = new StringBuilder();

            selection.append('(');
            selection.append("mtb").append('.').append("del_flg");
            selection.append(" is null or ").append("mtb").append('.').append("del_flg");
            selection.append(" != ?)");
            args.selectionArgs.add("2");

            // The count selection and its arguments are captured before the showAll filter is
            // appended, so the count loader uses only the del_flg != "2" condition and its single
            // argument.
            String cntSelection = selection.toString();
            String[] cntSelectionArgs = args.getSelectionArgs();

            // Without showAll, content rows are further limited to entries with no list_table row
            // or with del_flg "1".
            if (!showAll) {
                selection.append(" and ");
                selection.append('(');
                selection.append("mtb").append('.').append("del_flg");
                selection.append(" is null or ").append("mtb").append('.').append("del_flg");
                selection.append(" = ?) ");
                args.selectionArgs.add("1");
            }

            String contentFrom = "watch w inner join cache_watch_table ctb using(ncode) inner join favorite_writer f using(user_id) " +
                    "left join list_table mtb using(ncode)";
            String countFrom = "watch w inner join cache_watch_table ctb using(ncode) inner join favorite_writer f using(user_id) " +
                    "left join list_table mtb using(ncode)";

            // The constructor arguments are evaluated before try-with-resources closes args, so
            // the loader receives the finished selection strings and argument arrays.
            return new CacheDataLoader(
                    countFrom, cntSelection, cntSelectionArgs,
                    contentFrom, args.columns, selection.toString(), args.getSelectionArgs(),
                    orderBy
            );
        }
    }

    @Override
    public String[] unmanagedUserIDs() {
        String[] cols = {"w.user_id"};
        String selection = "f.user_id is null";
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        String from = "cache_watch_table w left join favorite_writer f using(user_id)";
        // The distinct query returns each cached user_id that has no matching favorite_writer row,
        // once.
        try (Cursor cursor = db.query(true, from,
                cols, selection, null, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return new String[0];
            }

            String[] cache = new String[cursor.getCount()];
            for (int i = 0; ; i++) {
                cache[i] = cursor.getString(0);
                if (!cursor.moveToNext()) {
                    break;
                }
            }

            return cache;
        }
    }

    @Override
    public void delete(String... userIDs) {
        if (userIDs == null || userIDs.length == 0) {
            return;
        }

        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        StringBuilder selection = new StringBuilder();
        // One placeholder per ID, e.g. three IDs give "user_id in (?,?,?)"; a null or empty array
        // has already returned, so the builder is never empty here.
        for (int i = 0; i < userIDs.length; i++) {
            selection.append(",?");
        }

        db.delete("cache_watch_table", "user_id in (" + selection.substring(1) + ")", userIDs);
    }

    @Override
    public void deleteBefore(String registDatetime) {
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        db.delete("cache_watch_table",
                "regist_datetime < ?",
                new String[]{registDatetime});
    }

    @Override
    public boolean migrateCacheFromOldDB() {
        // With no old cache database there is nothing to migrate, which counts as success.
        if (!CacheDbHelper.exists()) {
            return true;
        }

        try (SQLiteDatabase db = CacheDbHelper.getInstance().getReadableDatabase();
             Cursor cursor = db.query("watch_list_table", null, null, null, null, null, null)) {
            if (cursor == null) {
                return false;
            }

            List<ListBean> cache = new ArrayList<>(cursor.getCount());
            ListBean.Accessor accessor = new ListBean.Accessor();
            // The accessor is prepared from the cursor first; the cursor starts before the first
            // row, so the while loop visits every row.
            accessor.update(cursor);
            while (cursor.moveToNext()) {
                cache.add(new ListBean(cursor, accessor, false));
            }

            CacheHelper.putCache("cache_watch_table", cache, Content.Contract.Watch);
        } catch (Exception e) {
            return false;
        }

        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        // Cached rows with an empty user_id take the user_id of the watch row sharing their ncode,
        // or NULL when no such watch row exists.
        db.execSQL("update cache_watch_table set user_id = " +
                "(select user_id from watch where cache_watch_table.ncode = watch.ncode) " +
                "where user_id= ''");
        return true;
    }
}
