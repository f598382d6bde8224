/*
 * Reads and writes tag_table rows that link an ncode to tag seq values, building SqlArgs through
 * private helpers and passing them to DataSourceUtil. The batch methods run inside
 * SqlUtility.transaction and reuse the single-row helpers, replacing only the URI.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.utils.SqlUtility;

class TagDataSourceImpl implements TagDataSource {
    @Override
    public Cursor provideCursor(String ncode) {
        return DataSourceUtil.query(getSelectArgs(ncode));
    }

    @Override
    public Cursor provideCursor(String ncode, long seq) {
        return DataSourceUtil.query(getSelectArgs(ncode, seq));
    }

    @Override
    public int delete(String ncode, long seq) {
        return DataSourceUtil.delete(getDeleteArgs(ncode, seq));
    }

    @Override
    public void deleteWithoutNotify(String ncode, long[] seq) {
        SqlUtility.transaction(() -> {
            // Every delete in the batch goes through the without-notify URI, and no notifyChange
            // is issued afterwards in this method.
            Uri uri = SqlProvider.Contract.Tag.toUriWithoutNotify("tag_table");
            for (long seqVal : seq) {
                SqlArgs.Delete delete = getDeleteArgs(ncode, seqVal);
                delete.uri = uri;
                DataSourceUtil.delete(delete);
            }
            return true;
        });
    }

    @Override
    public Uri put(String ncode, long seq) {
        return DataSourceUtil.insert(getInsertArgs(ncode, seq));
    }

    @Override
    public void put(String ncode, long[] seq, boolean notice) {
        SqlUtility.transaction(() -> {
            // CONFLICT_IGNORE is requested for every insert in the batch, so under SQLite's ignore
            // rule a row that violates a constraint is skipped instead of aborting the batch.
            Uri uri = SqlProvider.Contract.Tag.builder("tag_table").conflictFlag(SQLiteDatabase.CONFLICT_IGNORE).build();
            for (long l : seq) {
                SqlArgs.Insert args = getInsertArgs(ncode, l);
                args.uri = uri;
                DataSourceUtil.insert(args);
            }
            return true;
        });

        // The notification is sent once, after the transaction call returns, and only when notice
        // is true.
        if (notice) {
            DataSourceUtil.notifyChange(SqlProvider.Contract.Tag.toNotificationUri());
        }
    }

    /** {@link #provideCursor(String)}用引数生成 */
    private SqlArgs.Select getSelectArgs(String ncode) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.selection = "ncode = ?";
        args.selectionArgs.add(ncode);
        args.uri = SqlProvider.Contract.Tag.toUri("tag_table");
        return args;
    }

    /** {@link #provideCursor(String, long)}用引数生成 */
    private SqlArgs.Select getSelectArgs(String ncode, long seq) {
        // Appending to the one-argument selection keeps the placeholder order ncode then seq,
        // matching the order of selectionArgs.
        SqlArgs.Select args = getSelectArgs(ncode);
        args.selection += " and seq = ?";
        args.selectionArgs.add(seq);
        return args;
    }

    /** {@link #delete(String, long)}用引数生成 */
    private SqlArgs.Delete getDeleteArgs(String ncode, long seq) {
        SqlArgs.Delete args = SqlArgs.Delete.obtain();
        args.where = "ncode = ? and seq = ?";
        args.selectionArgs.add(ncode);
        args.selectionArgs.add(seq);
        args.uri = SqlProvider.Contract.Tag.toUri("tag_table");
        return args;
    }

    /** {@link #put(String, long)}用引数生成 */
    private SqlArgs.Insert getInsertArgs(String ncode, long seq) {
        SqlArgs.Insert args = SqlArgs.Insert.obtain();
        args.values.put("ncode", ncode);
        args.values.put("seq", seq);
        // This default URI is what put(String, long) uses; the batch put replaces it with its
        // conflict-ignoring URI.
        args.uri = SqlProvider.Contract.Tag.toUri("tag_table");
        return args;
    }
}
