/*
 * Stores ranking results that arrive as JSON arrays and builds the loader that lists them.
 * putRanking replaces every row of one ranking type in the ranking table, and putRanked upserts
 * per-novel details into cache_ranking_table. provideLoader joins both tables with list_table and
 * excluded to give the visible ranked rows, and rankingJoinedNCodes reads the stored rank order
 * back as one string. All work goes straight to the DbOpenHelper database.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.utils.NarouApiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingCacheLocalDataSourceImpl implements RankingCacheLocalDataSource {

    /**
     * ランキング代入
     *
     * @param type ランキング種別
     * @param data 対象のランキングレコード列(jsonArray)
     */
    @Override
    public void putRanking(RankingType type, JSONArray data, long expire24) throws JSONException {
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        // The Delete object only turns the type's postfix into a string argument; the delete
        // itself runs on the database directly and clears the old rows of this ranking type before
        // the new ones go in.
        try (SqlArgs.Delete delete = SqlArgs.Delete.obtain()) {
            {
                String where = "r_type = ?";
                delete.where = where;
                delete.selectionArgs.add(type.postfix);
                db.delete("ranking", where, delete.getSelectionArgs());
            }
        }
        try (SqlArgs.Insert insert = SqlArgs.Insert.obtain()) {
            ContentValues values = insert.values;
            // div and r_type are set once, outside the loop; updateContentValues puts each item's
            // fields into the same values, so every inserted row carries this type and div 0.
            values.put("div", "0");
            values.put("r_type", String.valueOf(type.postfix));
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                NarouApiManager.updateContentValues(values, item);
                db.insert("ranking", null, values);
            }
        }
    }

    /**
     * ランキングcache代入
     *
     * @param type ランキング種別
     * @param data 対象のランキングレコード列(jsonarray)
     */
    @Override
    public void putRanked(RankingType type, JSONArray data, String postfix, long expire) throws JSONException {
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        ListBean bean = new ListBean();
        try (SqlArgs.Insert insert = SqlArgs.Insert.obtain()) {
            // The loop starts at index 1, so element 0 is never stored: a three-element array
            // writes only elements 1 and 2.
            for (int i = 1; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                // One ListBean and one values object are reused for every item; each insert
                // replaces any conflicting row.
                NarouApiManager.updateListBean(bean, item, postfix);
                NarouApiManager.updateContentValues(insert.values, bean);
                db.insertWithOnConflict("cache_ranking_table", null, insert.values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    @Override
    public CacheDataLoader provideLoader(RankingType type, boolean filter) {
        try (SqlArgs.Select select = SqlArgs.Select.obtain()) {
            // These two arguments bind the placeholders in the excluded join of tableName, which
            // come before the where clause in the SQL, so they must be added first.
            select.selectionArgs.add(ExcludedType.UserID.value());
            select.selectionArgs.add("0");

            select.columns = new String[]{"ctb.*", "r.rowid _id", "r.*", "mtb.del_flg m_del_flg", "etb.condition"};
            // Keeps rows of the requested type with div 0 that are not marked del_flg 2 in
            // list_table and have no matching user exclusion (etb.condition stays null after the
            // left join).
            final String visibleTable = "r" + '.' + "r_type" + " = ? and "
                    + "r" + '.' + "div" + " = ? and "
                    + '(' + "mtb" + '.' + "del_flg" + " is null or "
                    + "mtb" + '.' + "del_flg" + " != ?) and " +
                    "etb" + '.' + "condition" + " is null";
            String selection;
            selection = visibleTable;
            select.selectionArgs.add(type.postfix);
            select.selectionArgs.add("0");
            select.selectionArgs.add("2");

            // Snapshot of the five arguments for visibleTable, taken before the optional filter
            // argument is added; getSelectionArgs builds a new array, so later additions and the
            // recycle on close don't change it.
            String[] sArgs = select.getSelectionArgs();

            String tableName = "ranking r inner join cache_ranking_table ctb on r.ncode = ctb.ncode"
                    + " left join list_table mtb on r.ncode = mtb.ncode left join excluded etb"
                    + " on etb.excluded_type = ? and etb.div = ? and ctb.user_id = etb.condition";
            // Without the filter, only novels absent from list_table or with del_flg 1 remain:
            // del_flg 2 fails the visibility test, and del_flg 0 fails this null-or-1 test.
            if (!filter) {
                selection += " and ("
                        + "mtb" + '.' + "del_flg" + " is null or "
                        + "mtb" + '.' + "del_flg" + " = ?) ";
                select.selectionArgs.add("1");
            }
            // The loader gets two table, selection and argument sets (the base visibility set and
            // the possibly narrowed one), plus the columns and "rank".
            return new CacheDataLoader(tableName, visibleTable, sArgs, tableName, select.columns, selection,
                    select.getSelectionArgs(), "rank");
        }
    }

    @Override
    public String rankingJoinedNCodes(RankingType type) {
        SQLiteDatabase db = DbOpenHelper.getInstance().getReadableDatabase();
        StringBuilder builder = new StringBuilder();
        try (SqlArgs.Select select = SqlArgs.Select.obtain()) {
            select.columns = new String[]{"ncode"};
            select.selection = "r_type = ?";
            select.selectionArgs.add(type.postfix);
            select.orderBy = "rank";
            try (Cursor cur = db.query("ranking", select.columns,
                    select.selection, select.getSelectionArgs(), null, null, select.orderBy)) {
                // Rows come in rank order; each ncode is prefixed with '-', and the leading dash
                // is cut off at the end, so rows n1 and n2 give n1-n2 and no rows give an empty
                // string.
                if (cur != null && cur.moveToFirst()) {
                    int idxCode = cur.getColumnIndex("ncode");
                    do {
                        builder.append('-');
                        builder.append(cur.getString(idxCode));
                    } while (cur.moveToNext());
                }
            }
        }
        return builder.length() == 0 ? "" : builder.substring(1);
    }
}
