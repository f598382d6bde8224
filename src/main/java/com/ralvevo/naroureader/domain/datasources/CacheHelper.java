/*
 * Manages the list cache tables. clearCache and putCache first run CacheListTable's create
 * statement for the named table and then clear it or bulk-insert ListBeans. getCache builds a
 * CacheDataLoader that joins the cache rows to list_table and to the excluded table.
 * getSearchExcluded fetches a novel info page and parses it into a ListBean, but only when a
 * remote config flag allows it.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.ralvevo.naroureader.NovelInfoParser;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.database.CacheListTable;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.RemoteConfigUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

public class CacheHelper {
    private static final String TAG = "CacheHelper";
    /**
     * Table aliases used in getCache: ETB for excluded, MTB for list_table, and CTB for the cache
     * table.
     */
    static final String ETB = "etb";
    static final String MTB = "mtb";
    static final String CTB = "ctb";
    static final String ID = BaseColumns._ID;
    /**
     * Column alias under which list_table's del_flg appears in getCache rows.
     */
    public static final String MAIN_DEL_FLG = "m_del_flg";

    static void ensureCacheTable(SQLiteDatabase db, String tableName) {
        db.execSQL(CacheListTable.createTable(tableName));
    }

    static void clearCache(String tableName) {
        try {
            SQLiteDatabase dataBase = DbOpenHelper.getInstance().getWritableDatabase();
            ensureCacheTable(dataBase, tableName);
            // Any error, including one from table creation, is swallowed, so a failed clear is
            // silent.
            dataBase.delete(tableName, null, null);
        } catch (Exception ignored) {
        }
    }

    static int putCache(String tableName, List<ListBean> items, Content.Contract contract) {
        // Taken once, so every row in this call that has no regist_datetime of its own gets the
        // same timestamp.
        String date_string = DateUtil.getDateString();
        SQLiteDatabase dataBase = DbOpenHelper.getInstance().getWritableDatabase();
        ensureCacheTable(dataBase, tableName);
        int cnt = 0;
        try (SqlArgs.Insert args = SqlArgs.Insert.obtain()) {
            dataBase.beginTransactionNonExclusive();
            for (ListBean item : items) {
                if (null == item) continue;

                NarouApiManager.updateContentValues(args.values, item);
                args.values.put("point", item.getPoint());
                if (null == item.getRegistDatetime())
                    args.values.put("regist_datetime", date_string);

                // With CONFLICT_IGNORE a conflicting row returns -1 and is skipped, so cnt counts
                // only the rows actually inserted.
                if (0 < dataBase.insertWithOnConflict(tableName, null, args.values, SQLiteDatabase.CONFLICT_IGNORE))
                    ++cnt;
            }
            // The transaction is committed only if at least one row went in, and the finally block
            // ends it either way. The notification below is sent even when cnt is 0.
            if (0 < cnt)
                dataBase.setTransactionSuccessful();
        } finally {
            dataBase.endTransaction();
        }
        Context context = RootModule.getContext();
        if (null != context)
            context.getContentResolver().notifyChange(contract.toUri(), null);
        return cnt;
    }

    static CacheDataLoader getCache(String tableName, boolean includeMainDeleted, boolean includeDeleted) {
        try (SqlArgs.Select args = SqlArgs.Select.obtain()) {
            // The excluded join's "?" is in the FROM clause, so it binds before any WHERE
            // placeholder. That is why the user id type is added as the first selection argument.
            String table_join = tableName + ' ' + CTB + " left join list_table "
                    + MTB + " on " + CTB + ".ncode = " + MTB + ".ncode" +
                    " left join excluded " + ETB
                    + " on " + ETB + ".excluded_type = ?" + " and "
                    + CTB + ".user_id = " + ETB + ".condition";
            args.selectionArgs.add(ExcludedType.UserID.value());
            args.columns = new String[]{CTB + ".rowid _id", CTB + ".*",
                    MTB + ".del_flg " + MAIN_DEL_FLG,
                    ETB + ".condition"};

            StringBuilder selection = new StringBuilder();

            // Keeps rows whose list_table del_flg is absent or not 2, and drops rows whose user_id
            // matches an excluded condition.
            if (!includeDeleted) {
                selection.append('(').append(MTB).append('.').append("del_flg").append(" is null or ").append(MTB).append('.').append("del_flg").append(" != ?").append(')')
                        .append("  and ")
                        .append(ETB).append(".").append("condition").append(" is null");
                args.selectionArgs.add("2");
            }
            // select and selectionArgs are read before the main-deleted clause adds its text and
            // argument, so this first pair lacks that clause. For example, with both flags false
            // the first pair has args [user id type, "2"] and the full selection has [user id
            // type, "2", "1"].
            String select = selection.toString();

            String[] selectionArgs = args.getSelectionArgs();

            // Keeps rows whose del_flg is absent or equal to 1; combined with the clause above,
            // only absent or 1 remains.
            if (!includeMainDeleted) {
                if (selection.length() > 0)
                    selection.append(" and ");

                selection.append('(').append(MTB).append('.').append("del_flg").append(" is null or ").append(MTB).append('.').append("del_flg").append(" = ?").append(')')
                        .append(" ");
                args.selectionArgs.add("1");
            }
            return new CacheDataLoader(table_join, select, selectionArgs, table_join, args.columns,
                    selection.toString(), args.getSelectionArgs(), ID);
        }
    }

    /**
     * Returns null when the config flag is off, the request fails, an age-check page is reached,
     * or parsing fails. A cancelled request throws InterruptedException.
     */
    static ListBean getSearchExcluded(String api, String ncode, HttpGet get) throws InterruptedException {
        if (!RemoteConfigUtil.getBoolean(R.string.config_support_search_exclusion_items))
            return null;
        ListBean ret = null;
        String uri = ApiUtil.infoUrl(ncode.toLowerCase(), api);
        // The over18 cookie is set only for API types that isNovel18ByApiType accepts.
        if (ApiUtil.isNovel18ByApiType(api))
            get.setCookieString("over18=yes;");
        try {
            String html = get.get(uri);
            if (get.isSuccessful() && !ApiUtil.isNeedAgeAuth(get.getActualUrl())) {
                ListBean bean = new ListBean();
                NovelInfoParser.parse(bean, html);
                bean.setNoSearchResult(true);
                ret = bean;
            }
        } catch (IOException ignored) {
        } catch (ParseException e) {
            CommonUtil.log(TAG, "html parse error: " + uri, e);
        } finally {
            // get is reset in every case, including after an exception.
            get.reset(null);
        }
        return ret;
    }
}
