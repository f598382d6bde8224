/*
 * Stores and reads a novel's episodes in novel_table through SqlArgs query objects and
 * DataSourceUtil, and builds cursors and Loaders over novel_table_view for display. Bulk refreshes
 * use a three-step protocol on one writable database from DbOpenHelper: beginCacheTransaction
 * recreates an empty temporary table episode_cache, insertCache adds rows to it, and
 * commitCacheTransaction merges each cached row into novel_table as an update or an insert and
 * then drops the cache. Writes that should not notify observers go through a separate no-notify
 * URI. contentValuesForUpdate holds the list of columns shared by every write path, and
 * contentValuesForInsert adds the key columns to it.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.loader.content.Loader;

import com.ralvevo.naroureader.beans.NovelBean;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.filters.ReadState;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.Arrays;

class EpisodeDataSourceImpl implements EpisodeDataSource {

    /**
     * No-notify URI for novel_table, built on first use by getUriWithoutNotify and then reused by
     * every later call.
     */
    private Uri mUriWithoutNotify;

    private Uri getUriWithoutNotify() {
        if (mUriWithoutNotify == null) {
            mUriWithoutNotify = SqlProvider.Contract.Novel.toUriWithoutNotify("novel_table");
        }
        return mUriWithoutNotify;
    }

    /**
     * エピソード件数を取得する
     * @param ncode 小説
     * @return 件数
     */
    @Override
    public int getCount(String ncode) {
        // Runs a single count(*) query over the novel's rows. It returns 0 when the cursor is null
        // or has no first row, and the cursor is closed in every case.
        SqlArgs.Select qb = SqlArgs.Select.obtain();
        qb.uri = SqlProvider.Contract.Novel.toUri("novel_table", ncode);
        qb.columns = new String[] {"count(*)"};
        qb.selection = "ncode = ?";
        qb.selectionArgs.add(ncode);
        int count = 0;
        Cursor cursor = DataSourceUtil.query(qb);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            SqlUtility.close(cursor);
        }
        return count;
    }

    /**
     * エピソード本文を取得する
     * @param ncode 小説
     * @param number エピソード
     * @return エピソード本文
     */
    @Override
    public NovelBean get(String ncode, int number) {
        Cursor cursor = provideCursor(ncode, number);
        try {
            // Returns null when no episode matches ncode and number, and otherwise builds a bean
            // from the first row before the finally block closes the cursor.
            return cursor.moveToFirst() ? new NovelBean(cursor) : null;
        } finally {
            SqlUtility.close(cursor);
        }
    }

    /**
     * エピソード本文を取得する
     * @param ncode 小説
     * @param number エピソード
     * @return エピソード本文
     */
    @Override
    public Cursor provideCursor(String ncode, int number) {
        // Hands the caller an open cursor on novel_table_view for one episode, and the caller must
        // close it; get is the closing variant of this call.
        return DataSourceUtil.query(getSelectArgs(ncode, number));
    }

    /**
     * エピソードリストを取得するLoaderを作る
     */
    @Override
    public Loader provideListLoader(String ncode, int readState) {
        SqlArgs.Select qb = SqlArgs.Select.obtain();
        qb.columns = new String[]{
            "m.*",
            "s.label label",
        };
        qb.selection = "m.ncode = ?";
        qb.selectionArgs.add(ncode);
        qb.orderBy = "number";
        // Joins each episode to the novel_detail_table row with div '1' whose code equals the
        // episode's chapter, and exposes that row's label as label. The left join keeps episodes
        // without such a row, and their label is null.
        qb.uri = SqlProvider.Contract.Novel.toUri(
                "novel_table_view m left join novel_detail_table s on m.ncode = s.ncode and m.chapter = s.code and s.div = '1'",
                ncode);
        // Called after the ncode selection is set, so the readState filter is added to a query
        // that already has its base condition and argument.
        ReadState.addConditionTo(qb, readState);
        return DataSourceUtil.provideCursorLoader(qb);
    }

    /**
     * エピソードのステータスを更新する
     * @param ncode 小説
     * @param number エピソード
     * @param statusFlg ステータス
     * @param onlyCurrent 現在のnumberのみを対象とする
     * @param fromNumber true:現在のnumber以上 false:現在のnumber以下
     * @param notifyChanges データベース変更通知をする
     */
    @Override
    public void updateEpisodeStatus(String ncode, int number, String statusFlg,
                                    boolean onlyCurrent, boolean fromNumber,
                                    boolean notifyChanges) {
        SqlArgs.Update qb = SqlArgs.Update.obtain();
        if (notifyChanges) {
            qb.uri = SqlProvider.Contract.Novel.toUri(
                    "novel_table",
                    ncode);
        } else {
            qb.uri = getUriWithoutNotify();
        }
        // onlyCurrent takes priority over fromNumber. For number 5, fromNumber true updates
        // episodes 5, 6 and later, and false updates episodes up to and including 5.
        if (onlyCurrent) {
            // 現在のnumberのみ
            qb.where = "ncode = ? and number = ?";
        } else if (fromNumber) {
            // 現在のnumber「以上」
            qb.where = "ncode = ? and number >= ?";
        } else {
            // 現在のnumber「以下」
            qb.where = "ncode = ? and number <= ?";
        }
        qb.selectionArgs.add(ncode);
        // The argument order must match the two placeholders, ncode first and number second, in
        // every where branch above.
        qb.selectionArgs.add(number);
        qb.values.put("status_flg", statusFlg);
        DataSourceUtil.update(qb);
    }

    /**
     * エピソードを更新する（変更通知なし）
     * @param episodeBean 対象
     * @return 更新件数
     */
    @Override
    public int updateWithoutNotify(final NovelBean episodeBean) {
        SqlArgs.Update qb = SqlArgs.Update.obtain();
        contentValuesForUpdate(qb.values, episodeBean);
        qb.where = "ncode = ? and number = ?";
        qb.selectionArgs.add(episodeBean.getNcode());
        qb.selectionArgs.add(episodeBean.getNumber());
        // Updates only the non-key columns from contentValuesForUpdate on the single row keyed by
        // the bean's ncode and number, without notifying observers.
        qb.uri = getUriWithoutNotify();
        return DataSourceUtil.update(qb);
    }

    /**
     * エピソードを削除する（number以降）
     * @param ncode 小説
     * @param number エピソード
     * @return 削除件数
     */
    @Override
    public int delete(String ncode, int number) {
        SqlArgs.Delete qb = SqlArgs.Delete.obtain();
        // Removes the given number and every later one: with number 10, episodes 10, 11 and up are
        // deleted, and episodes 1 to 9 remain.
        qb.where = "ncode = ? and number >= ?";
        qb.selectionArgs.add(ncode);
        qb.selectionArgs.add(number);
        qb.uri = SqlProvider.Contract.Novel.toUriWithoutNotify("novel_table", ncode);
        return DataSourceUtil.delete(qb);
    }
    
    /**
     * エピソード更新トランザクション開始
     */
    @Override
    public void beginCacheTransaction() {
        // Temp Tableを取り直し
        SQLiteDatabase database = DbOpenHelper.getInstance().getWritableDatabase();
        // Dropping first discards rows left over from an earlier run that never committed. The
        // "where 0=1" select copies novel_table's column layout but no rows, and an SQLite
        // temporary table is visible only to the connection that created it.
        database.execSQL("drop table if exists episode_cache");
        database.execSQL("create temporary table episode_cache as" +
                " select * from novel_table where 0=1");
    }
    
    /**
     * エピソード更新トランザクション確定
     * @return true:トランザクション確定成功 false:失敗
     */
    @Override
    public boolean commitCacheTransaction() {
        final Uri uri = SqlProvider.Contract.Novel.toUri("novel_table");
        
        // 一括更新（キャッシュから読み込んで挿入）
        final String[] projections = new String[]{
            "number",
        };
        NovelBean episodeBean = new NovelBean();
        NovelBean.Accessor accessor = new NovelBean.Accessor();
        ContentValues cv = new ContentValues();
        String[] args = new String[2];
        SQLiteDatabase database = DbOpenHelper.getInstance().getWritableDatabase();
        // Both early returns below report false and skip the final drop, so episode_cache and any
        // rows already merged stay as they are.
        try (Cursor wrapper = database.query("episode_cache", null, null, null, null, null, null)) {
            if (wrapper == null) {
                return false;
            }
            // The accessor is prepared once from the cache cursor and reused for every row.
            // episodeBean, cv and args are likewise reused across iterations instead of being
            // recreated.
            accessor.update(wrapper);
            while (wrapper.moveToNext()) {
                // 項目を取得
                episodeBean.update(wrapper, accessor);
                args[0] = episodeBean.getNcode();
                args[1] = String.valueOf(episodeBean.getNumber());

                // 読み込んだ項目が本体にあるかを調べる
                SqlArgs.Select selectQb = SqlArgs.Select.obtain();
                selectQb.selection = "ncode = ? and number = ?";
                selectQb.selectionArgs.addAll(Arrays.asList(args));
                selectQb.uri = uri;
                selectQb.columns = projections;
                // The existence check goes through the provider URI and reads only the number
                // column. The writes that follow go straight to the database object.
                try (Cursor findIt = DataSourceUtil.query(selectQb)) {
                    if (findIt == null) {
                        return false;
                    }
                    if (findIt.moveToNext()) {
                        // ------- 更新 -------
                        cv.clear();
                        contentValuesForUpdate(cv, episodeBean);
                        // The update writes only the non-key columns, because ncode and number are
                        // already fixed by the where arguments in args.
                        database.update("novel_table", cv,
                                "ncode = ? and number = ?", args);
                    } else {
                        // ------- 挿入 -------
                        contentValuesForInsert(cv, episodeBean);
                        // No clear is needed before this insert, because contentValuesForInsert
                        // overwrites all seven keys that either branch puts into cv.
                        database.insert("novel_table", null, cv);
                    }
                }
            }
        }
        // 確定できたのでTemp Tableを削除する
        database.execSQL("drop table if exists episode_cache");
        return true;
    }
    
    /**
     * エピソードをTempTableに保存する
     * @param novelBean エピソード
     */
    @Override
    public void insertCache(final NovelBean novelBean) {
        SQLiteDatabase database = DbOpenHelper.getInstance().getWritableDatabase();
        try (SqlArgs.Insert insertTemp = SqlArgs.Insert.obtain()) {
            contentValuesForInsert(insertTemp.values, novelBean);
            // The SqlArgs.Insert object only supplies its values holder and is closed by
            // try-with-resources. The row is written directly to episode_cache, outside the
            // provider.
            database.insert("episode_cache", null, insertTemp.values);
        }
    }

    /**
     * エピソードを取得するSELECT文を取得
     * @param ncode 小説
     * @param number エピソード
     */
    private static SqlArgs.Select getSelectArgs(String ncode, int number) {
        SqlArgs.Select qb = SqlArgs.Select.obtain();
        qb.columns = null;
        // The query reads novel_table_view, not novel_table, and filters on both key columns, so
        // it returns at most the rows of one episode.
        qb.selection = "ncode = ? and number = ? ";
        qb.selectionArgs.add(ncode);
        qb.selectionArgs.add(number);
        qb.orderBy = null;
        qb.uri = SqlProvider.Contract.Novel.toUri(
                "novel_table_view", ncode);
        return qb;
    }
    
    /**
     * An insert needs the key columns ncode and number as well as the five shared columns added by
     * contentValuesForUpdate.
     */
    private void contentValuesForInsert(ContentValues values, NovelBean novelBean) {
        values.put("ncode", novelBean.getNcode());
        values.put("number", novelBean.getNumber());
        contentValuesForUpdate(values, novelBean);
    }

    private void contentValuesForUpdate(ContentValues values, NovelBean novelBean) {
        values.put("subtitle", novelBean.getSubtitle());
        values.put("status_flg", novelBean.getStatusFlg());
        values.put("regist_date", novelBean.getRegistDate());
        values.put("update_date", novelBean.getUpdateDate());
        values.put("chapter", novelBean.getChapter());
    }
}
