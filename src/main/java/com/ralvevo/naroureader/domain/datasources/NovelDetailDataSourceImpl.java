/*
 * Reads and writes rows of novel_detail_table, where each row is keyed by ncode, a div kind and a
 * code, and carries a label and a flg: div 1 rows hold chapter titles per code, the div 2 row at
 * code 0 holds a note, and the div 3 row at code 0 holds an update-check value. Reads go through
 * DataSourceUtil.query and return the first row's label. Chapter titles can also be staged:
 * beginCacheTransaction creates an empty temporary detail_cache table, insertChapterCache fills
 * it, and commitCacheTransaction upserts each staged row into novel_detail_table and drops the
 * cache. These three must be called in that order on the shared DbOpenHelper database.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.Arrays;

/**
 * 小説の詳細情報に関するデータの入出力を行う
 */
class NovelDetailDataSourceImpl implements NovelDetailDataSource {

    /**
     * Built lazily by getUriWithoutNotify and then reused; the chapter-title writes in update,
     * insert and deleteAfter go through it.
     */
    private Uri mUriWithoutNotify;

    NovelDetailDataSourceImpl() {
    }

    private Uri getUriWithoutNotify() {
        if (mUriWithoutNotify == null) {
            mUriWithoutNotify = SqlProvider.Contract.NovelDetail.toUriWithoutNotify("novel_detail_table");
        }
        return mUriWithoutNotify;
    }

    @Override
    public String getChapterTitle(@NonNull String ncode, int code) {
        // The args match the div 1 row for both ncode and code, so the result is that row's label,
        // or null when there is no such row.
        SqlArgs.Select args = getChapterTitleArgs(ncode, code);
        return getLabel(args);
    }

    /**
     * メモを取得
     *
     * @return メモ
     */
    @Override
    public String getNote(@NonNull String ncode) {
        // Notes live in div 2 at code 0, the same key that insertNoteInternal writes.
        SqlArgs.Select select = SqlArgs.Select.obtain();
        select.selection = "ncode = ? and div = ? and code = ?";
        select.selectionArgs.add(ncode);
        select.selectionArgs.add(2);
        select.selectionArgs.add(0);
        select.uri = SqlProvider.Contract.NovelDetail.toUri("novel_detail_table");

        return getLabel(select);
    }

    @Override
    public void update(@NonNull String ncode, int code, String title) {
        // Only the label of the div 1 row for this ncode and code changes; the arguments are added
        // in the where clause's order: ncode, code, div.
        SqlArgs.Update update = SqlArgs.Update.obtain();
        update.values.put("label", title);
        update.where = "ncode = ? and code = ? and div = ?";
        update.selectionArgs.add(ncode);
        update.selectionArgs.add(code);
        update.selectionArgs.add(1);
        update.uri = getUriWithoutNotify();
        DataSourceUtil.update(update);
    }

    @Override
    public void insert(@NonNull String ncode, int code, String title) {
        // Writes a div 1 row with an empty flg through the without-notify URI.
        insertChapterTitle(getUriWithoutNotify(), ncode, code, title);
    }

    /**
     * メモ更新
     *
     * @param ncodes 対象ncode
     * @param note   メモ
     */
    @Override
    public void insertNote(@NonNull String[] ncodes, String note) {
        // A null or empty note removes the note rows instead of storing an empty label, so getNote
        // then returns null for these ncodes.
        if (note != null && note.length() > 0) {
            insertNoteInternal(ncodes, note);
        } else {
            deleteNote(ncodes);
        }
    }

    @Override
    public int deleteAfter(@NonNull String ncode, int newChapter) {
        // Removes chapter titles past the new last chapter: with newChapter 10, div 1 rows with
        // code 11 and up are deleted and code 10 stays. Returns the count reported by
        // DataSourceUtil.delete.
        SqlArgs.Delete delete = SqlArgs.Delete.obtain();
        delete.where = "ncode = ? and div = ? and code > ?";
        delete.selectionArgs.add(ncode);
        delete.selectionArgs.add(1); //div
        delete.selectionArgs.add(newChapter); //code
        delete.uri = getUriWithoutNotify();

        return DataSourceUtil.delete(delete);
    }

    @Override
    public void beginCacheTransaction() {
        DbOpenHelper helper = DbOpenHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Dropping first makes each begin start from an empty cache, even if an earlier cache was
        // never committed.
        db.execSQL("drop table if exists detail_cache");
        // where 0=1 copies the column layout of novel_detail_table without any rows; the table is
        // temporary, so it lives only on this database connection.
        db.execSQL("create temporary table detail_cache as select * from novel_detail_table where 0=1");
    }

    /**
     * 詳細キャッシュを永続化する。
     *
     * @return 正否
     */
    @Override
    public boolean commitCacheTransaction() {
        ContentValues values = new ContentValues();
        String where = "ncode = ? and div = ? and code = ?";
        String[] whereArgs;
        Uri uri = SqlProvider.Contract.NovelDetail.toUri("novel_detail_table");
        {
            String[] projection = {"code"};
            DbOpenHelper helper = DbOpenHelper.getInstance();
            SQLiteDatabase db = helper.getWritableDatabase();
            // Staged rows are read directly from the helper's database, where the temporary table
            // was created.
            try (Cursor cur = db.query("detail_cache", null, null, null, null, null, null)) {
                if (cur == null) {
                    return false;
                }
                int idxNcode = cur.getColumnIndex("ncode");
                int idxDiv = cur.getColumnIndex("div");
                int idxCode = cur.getColumnIndex("code");
                int idxLabel = cur.getColumnIndex("label");
                int idxFlg = cur.getColumnIndex("flg");
                while (cur.moveToNext()) {
                    String ncode = cur.getString(idxNcode);
                    int div = cur.getInt(idxDiv);
                    int code = cur.getInt(idxCode);
                    String label = cur.getString(idxLabel);
                    String flg = cur.getString(idxFlg);
                    // The same three key values serve both the existence check and the update's
                    // where clause.
                    whereArgs = new String[]{ncode, String.valueOf(div), String.valueOf(code)};

                    SqlArgs.Select select = SqlArgs.Select.obtain();
                    select.selection = where;
                    select.selectionArgs.addAll(Arrays.asList(whereArgs));
                    select.uri = uri;
                    select.columns = projection;
                    // Checks whether the key already exists in novel_detail_table; a null cursor
                    // ends the commit with false.
                    try (Cursor c = DataSourceUtil.query(select)) {
                        if (c == null) {
                            return false;
                        }
                        // values is shared across iterations, so contentValues refills all five
                        // columns, restoring the keys that were removed for the previous row.
                        contentValues(values, ncode, div, code, label, flg);
                        if (c.moveToNext()) {
                            // For an existing row only label and flg are rewritten; the key
                            // columns are taken out of values because the where clause already
                            // fixes them.
                            values.remove("code");
                            values.remove("div");
                            values.remove("ncode");
                            db.update("novel_detail_table", values,
                                    where, whereArgs);
                        } else {
                            // No row exists for this key yet, so the full staged row is inserted.
                            db.insert("novel_detail_table", null, values);
                        }
                    }
                }
            }
            // Reached once every staged row has been processed; the cache is discarded after the
            // upserts.
            db.execSQL("drop table if exists detail_cache");
        }
        return true;
    }

    @Override
    public void insertChapterCache(@NonNull String ncode, int code, String title) {
        // Must follow beginCacheTransaction, since detail_cache exists only after it; rows are
        // staged as div 1 with an empty flg and reach novel_detail_table only on commit.
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        try (SqlArgs.Insert insert = SqlArgs.Insert.obtain()) {
            contentValues(insert.values, ncode, 1, code, title, "");
            db.insert("detail_cache", null, insert.values);
        }
    }

    /**
     * 更新確認日時を取得
     *
     * @return 更新確認日時(教えて君向け)
     */
    @Override
    public String suggestionUpdatedAt(@NonNull String ncode) {
        // Reads the label of the div 3, code 0 row, or null when there is none.
        SqlArgs.Select select = SqlArgs.Select.obtain();
        select.selection = "ncode = ? and div = ? and code = ?";
        select.selectionArgs.add(ncode);
        select.selectionArgs.add(3);
        select.selectionArgs.add(0);
        select.uri = SqlProvider.Contract.NovelDetail.toUri("novel_detail_table");

        return getLabel(select);
    }

    /**
     * 更新確認日時更新
     */
    @Override
    public void suggestionUpdatedAt(@NonNull String ncode, String val) {
        try (SqlArgs.Insert insert = SqlArgs.Insert.obtain()) {
            ContentResolver resolver = DataSourceUtil.getContentResolver();
            // Requests replace-on-conflict for the div 3, code 0 row, so a repeated write can
            // replace the stored value instead of failing on a key conflict.
            insert.uri = SqlProvider.Contract.NovelDetail.withoutNotifyBuilder("novel_detail_table")
                    .conflictFlag(SQLiteDatabase.CONFLICT_REPLACE).build();
            contentValues(insert.values, ncode, 3, 0, val, "");
            resolver.insert(insert.uri, insert.values);
        }
    }

    /**
     * 章立て名取得SQLクエリパラメータ作成
     *
     * @param code 章立て
     * @return パラメータインスタンス
     */
    private SqlArgs.Select getChapterTitleArgs(@NonNull String ncode, int code) {
        SqlArgs.Select select = SqlArgs.Select.obtain();
        // code is aliased as _id alongside all the columns.
        select.columns = new String[]{"code _id", "*"};
        select.selection = "ncode = ? and div = ? and code = ?";
        select.selectionArgs.add(ncode);
        select.selectionArgs.add(1);
        select.selectionArgs.add(code);
        select.orderBy = "code";
        // This query URI carries ncode as an extra segment, unlike the plain table URI used for
        // notes.
        select.uri = SqlProvider.Contract.NovelDetail.toUri("novel_detail_table", ncode);
        return select;
    }

    /**
     * label列の値を取得した最初の１レコードのみ返す
     *
     * @param args SELECT文パラメータ
     * @return 最初の１レコードのlabel列の値文字列
     */
    @Nullable
    private String getLabel(SqlArgs.Select args) {
        try (Cursor cur = DataSourceUtil.query(args)) {
            // Only the first row is read; an empty result or a null cursor falls through to null.
            if (cur != null && cur.moveToFirst()) {
                return cur.getString(cur.getColumnIndex("label"));
            }
        }

        return null;
    }

    /**
     * メモ更新
     *
     * @param ncodes 対象ncode列
     * @param note   メモ
     */
    private void insertNoteInternal(@NonNull String[] ncodes, String note) {
        try (SqlArgs.Insert insert = SqlArgs.Insert.obtain()) {
            ContentResolver resolver = DataSourceUtil.getContentResolver();
            // All ncodes are inserted inside one SqlUtility.transaction call, each as div 2 at
            // code 0 with replace-on-conflict, so one note is written for each ncode.
            SqlUtility.transaction(() -> {
                insert.uri = SqlProvider.Contract.NovelDetail.withoutNotifyBuilder("novel_detail_table")
                        .conflictFlag(SQLiteDatabase.CONFLICT_REPLACE).build();
                for (String ncode : ncodes) {
                    contentValues(insert.values, ncode, 2, 0, note, "");
                    resolver.insert(insert.uri, insert.values);
                }
                return true;
            });
            // The inserts go through the without-notify URI; this single notifyChange for the div
            // 2 notification URI follows the whole batch.
            resolver.notifyChange(SqlProvider.Contract.NovelDetail.toNotificationUri(String.valueOf(2)), null);
        }
    }

    /**
     * 章立て名を追加する
     *
     * @param uri   章立て名更新先
     * @param ncode ncode
     * @param code  章立て
     * @param label 新しい章立て名
     */
    private void insertChapterTitle(Uri uri, String ncode, int code, String label) {
        SqlArgs.Insert insert = SqlArgs.Insert.obtain();
        contentValues(insert.values, ncode, 1, code, label, "");
        insert.uri = uri;
        DataSourceUtil.insert(insert);
    }

    /**
     * ContentValues型変数の初期化
     *
     * @param values ContentValues型変数
     * @param ncode  ncode
     * @param div    区分
     * @param code   章立て
     * @param label  値
     * @param flg    フラッグ
     */
    private void contentValues(ContentValues values, String ncode, int div, int code, String label, String flg) {
        // Every call sets all five columns, overwriting earlier values under these keys, which
        // lets callers reuse one ContentValues across rows.
        values.put("ncode", ncode);
        values.put("div", div);
        values.put("code", code);
        values.put("label", label);
        values.put("flg", flg);
    }

    /**
     * メモ削除
     *
     * @param ncodes 対象ncode列
     */
    private void deleteNote(String[] ncodes) {
        // Nothing to delete for a null or empty array; the check also keeps builder.substring(1)
        // from running on an empty builder.
        if (ncodes == null || ncodes.length == 0) {
            return;
        }
        SqlArgs.Delete delete = SqlArgs.Delete.obtain();
        // The div argument goes in before the ncodes so the arguments match the placeholder order
        // of the where clause.
        delete.selectionArgs.add(2);
        StringBuilder builder = new StringBuilder();
        for (String ncode : ncodes) {
            builder.append(",?");
            delete.selectionArgs.add(ncode);
        }
        // For ncodes {"a", "b"} the builder holds ",?,?", substring(1) gives "?,?", and the where
        // clause becomes div = ? and ncode in(?,?) with args 2, a, b.
        delete.where = "div = ? and ncode in(" + builder.substring(1) + ")";
        delete.uri = SqlProvider.Contract.NovelDetail.toUri("novel_detail_table", String.valueOf(2));

        DataSourceUtil.delete(delete);
    }

}
