/*
 * Stores and samples suggestion rows in the suggestions table through the content provider. get
 * draws a random sample of ncode/div pairs, put inserts one row per suggested ncode under a shared
 * src and timestamp inside SqlUtility.transaction, and cleanup drops old rows and rows tied to
 * list_table entries by their del_flg values.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SuggestDataSourceImpl implements SuggestDataSource {
    @Override
    public List<ListBean> get(int limit) {
        SqlArgs.Select subQ = SqlArgs.Select.obtain();
        // The parenthesised subquery is passed to toUri in place of a table name; group by ncode
        // keeps one row per ncode, and order by random() with the limit picks a random sample,
        // e.g. limit 5 yields at most 5 distinct ncodes.
        String ent = '(' + "select distinct " +
                "ncode, div" +
                " from suggestions" +
                " group by ncode" +
                " order by random()" +
                " limit " + limit + ')';

        subQ.uri = SqlProvider.Contract.Suggest.toUri(ent);
        try (Cursor cursor = DataSourceUtil.query(subQ)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return Collections.emptyList();
            }

            List<ListBean> list = new ArrayList<>();
            do {
                // A row whose column lookup throws IndexOutOfBoundsException is skipped, so the
                // returned list can be shorter than the cursor.
                try {
                    ListBean bean = new ListBean();
                    bean.setNcode(cursor.getString(SqlUtility.requireIndex(cursor, "ncode")));
                    bean.setDiv(cursor.getString(SqlUtility.requireIndex(cursor, "div")));
                    list.add(bean);
                } catch (IndexOutOfBoundsException e) {
                    // continue.
                }
            } while (cursor.moveToNext());
            return list;
        }
    }

    @Override
    public void put(final String src, final Map<String, List<String>> suggests, final String registDatetime) {
        SqlUtility.transaction(() -> {
            Context context = RootModule.getContext();
            ContentValues param = new ContentValues();
            Uri tblUri = SqlProvider.Contract.Suggest.builder("suggestions").conflictFlag(5).build();

            boolean commit = false;
            param.put("src", src);
            param.put("regist_datetime", registDatetime);

            // src and regist_datetime stay fixed in the reused ContentValues while div and ncode
            // are overwritten per entry, e.g. src A with {x: [A, B]} inserts only (A, x, B)
            // because an ncode equal to src is skipped.
            try {
                for (Map.Entry<String, List<String>> pair : suggests.entrySet()) {
                    param.put("div", pair.getKey());
                    for (String ncode : pair.getValue()) {
                        if (src.equals(ncode)) {
                            continue;
                        }
                        param.put("ncode", ncode);
                        context.getContentResolver().insert(tblUri, param);
                    }
                }
                commit = true;
            } catch (Exception e) {
                // do nothing.
            }

            // Any exception from an insert leaves commit false, and that value is what the lambda
            // hands back to SqlUtility.transaction.
            return commit;
        });
    }

    @Override
    public void cleanup(String before) {
        SqlArgs.Delete delete = SqlArgs.Delete.obtain();
        delete.uri = SqlProvider.Contract.Suggest.toUri("suggestions");
        // Deletes rows registered before the given value, plus rows whose src or whose ncode
        // appears in list_table with the del_flg codes listed for each.
        delete.where = "regist_datetime < ?"
                + " or src in(select ncode"
                + " from list_table where del_flg in('1','2'))"
                + " or ncode in(select ncode"
                + " from list_table where del_flg in('0','2'))";
        delete.selectionArgs.add(before);

        DataSourceUtil.delete(delete);
    }
}
