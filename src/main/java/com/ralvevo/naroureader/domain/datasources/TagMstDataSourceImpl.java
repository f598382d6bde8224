/*
 * Manages tag_mst rows, a tree of tags linked by parent_seq and ordered by priority within each
 * parent. Most operations go through the content provider via DataSourceUtil, while delete queries
 * and deletes on the database directly and sends its own change notifications. put relies on
 * nextPriority to place a new tag after its siblings, and the bulk updates run in one transaction
 * with notification deferred to the end.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.entities.TagMaster;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class TagMstDataSourceImpl implements TagMstDataSource {
    @Override
    public TagMaster get(long seq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.selection = "seq = ?";
        args.selectionArgs.add(seq);
        args.orderBy = "priority";
        args.uri = SqlProvider.Contract.TagMaster.toUri("tag_mst");
        try (Cursor cursor = DataSourceUtil.query(args)) {
            // A missing row is an error here, not a null result: any seq with no match throws
            // RuntimeException.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new RuntimeException("no item found: " + seq);
            }
            return TagMaster.newInstanceWithThrow(cursor);
        }
    }

    @Override
    public Cursor provideCursor(long[] seq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        StringBuilder sb = new StringBuilder();
        // Builds one placeholder per seq, e.g. {3, 7} gives "seq in (?,?)"; seq must be non-empty,
        // since substring(1) on an empty builder throws.
        for (long s : seq) {
            sb.append(",?");
            args.selectionArgs.add(s);
        }

        args.selection = "seq in (" + sb.substring(1) + ")";
        args.orderBy = "priority";
        args.uri = SqlProvider.Contract.TagMaster.toUri("tag_mst");

        return DataSourceUtil.query(args);
    }

    @Override
    public CursorDataLoader provideLoaderByParent(long parent) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.selection = "parent_seq = ?";
        args.selectionArgs.add(parent);
        args.orderBy = "priority";
        args.uri = SqlProvider.Contract.TagMaster.toUri("tag_mst");
        return DataSourceUtil.provideDataLoader(args);
    }

    @Override
    public CursorDataLoader provideLoader(long seq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.selection = "seq = ?";
        args.selectionArgs.add(seq);
        // The loader's URI carries the seq itself, unlike the plain table URI used by the other
        // queries.
        args.uri = SqlProvider.Contract.TagMaster.toUri("tag_mst", seq);
        return DataSourceUtil.provideDataLoader(args);
    }

    @Override
    public Uri put(final TagMaster data) {
        // Overwrites the caller's priority with the next value under its parent, so the new tag
        // sorts after existing siblings.
        data.priority = nextPriority(data.parentSeq);

        SqlArgs.Insert args = SqlArgs.Insert.obtain();
        setContentValues(args.values, data);
        args.uri = SqlProvider.Contract.TagMaster.toUri("tag_mst");

        return DataSourceUtil.insert(args);
    }

    @Override
    public String[] delete(final long[] seq) {
        if (seq == null || seq.length == 0) {
            return new String[0];
        }

        SQLiteDatabase db;

        // 再帰的に削除するタグのseqを取得する。同時にContentObserverに通知するための準備もする。
        StringBuilder sb = new StringBuilder();
        String[] seq2 = new String[seq.length];
        for (int i = 0; i < seq.length; i++) {
            sb.append(",?");
            seq2[i] = String.valueOf(seq[i]);
        }
        // The recursive CTE starts from the given seq values and repeatedly adds rows whose
        // parent_seq is a seq already collected, so the result is each given tag plus all its
        // descendants, e.g. 1 with child 4 and grandchild 9 yields 1, 4, 9. union all keeps
        // repeats, so passing a tag together with its own child lists the child twice.
        String rawQuery = "with recursive r as ( " +
                "select * from tag_mst where seq" +
                " in(" + sb.substring(1) + ")" +
                " union all " +
                "select tag_mst.* from tag_mst, r" +
                " where tag_mst.parent_seq = r.seq" +
                ")" +
                " select seq from r";
        // The builder is cleared so it can be refilled with one placeholder per collected row for
        // the delete.
        sb.setLength(0);

        db = DbOpenHelper.getInstance().getReadableDatabase();
        Set<Uri> uris;
        String[] seqList;
        try (Cursor cursor = db.rawQuery(rawQuery, seq2)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return new String[0];
            }

            // 削除用のset/arrayと、通知用のsetを準備する。
            uris = new HashSet<>(cursor.getCount());
            seqList = new String[cursor.getCount()];

            // The first row is already current after moveToFirst, so the loop reads before
            // advancing and stops once moveToNext fails; seqList is sized by getCount and so fits
            // every row.
            for (int i = 0; ; i++) {
                String s = String.valueOf(cursor.getLong(0));
                uris.add(SqlProvider.Contract.TagMaster.toNotificationUri(s));
                seqList[i] = s;
                sb.append(",?");
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }

        // 削除対象のタグマスタを削除
        db.delete("tag_mst", "seq in(" + sb.substring(1) + ")", seqList);

        // 削除したタグの通知用URIに通知する。
        for (Uri uri : uris) {
            // Because the delete bypassed the provider, each removed tag's notification URI is
            // signalled by hand; the HashSet sends one signal per distinct seq.
            DataSourceUtil.getContentResolver().notifyChange(uri, null);
        }

        return seqList;
    }

    @Override
    public int updateName(long seq, String newName) {
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.where = "seq = ?";
        args.selectionArgs.add(seq);
        args.values.put("name", newName);
        args.uri = SqlProvider.Contract.TagMaster.toUri("tag_mst", seq);

        return DataSourceUtil.update(args);
    }

    @Override
    public void update(final List<TagMaster> list) {
        SqlUtility.transaction(() -> {
            // Rows are updated through the without-notify URI and a single general notification
            // follows the loop, instead of one per row.
            Uri uri = SqlProvider.Contract.TagMaster.toUriWithoutNotify("tag_mst");
            SqlArgs.Update args;
            for (TagMaster data : list) {
                args = SqlArgs.Update.obtain();
                args.uri = uri;
                args.where = "seq = ?";
                args.selectionArgs.add(data.seq);
                setContentValues(args.values, data);
                DataSourceUtil.update(args);
            }
            DataSourceUtil.notifyChange(SqlProvider.Contract.TagMaster.toNotificationUri());
            return true;
        });
    }

    @Override
    public void updatePriority(final List<TagMaster> list, final boolean notify) {
        SqlUtility.transaction(() -> {
            Uri uri = SqlProvider.Contract.TagMaster.toUriWithoutNotify("tag_mst");

            SqlArgs.Update args;
            for (TagMaster data : list) {
                args = SqlArgs.Update.obtain();
                args.uri = uri;
                args.where = "seq = ?";
                args.selectionArgs.add(data.seq);
                // Only priority is written here, unlike update, which rewrites parent_seq,
                // is_parent, name and priority.
                args.values.put("priority", data.priority);
                DataSourceUtil.update(args);
            }

            if (notify) {
                DataSourceUtil.notifyChange(SqlProvider.Contract.TagMaster.toNotificationUri());
            }
            return true;
        });
    }

    @Override
    public int nextPriority(long parent) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        // The aggregate yields one row: with sibling priorities 0, 1 and 2 it reads 3; with no
        // siblings max() is NULL, and the 0 fallback covers only a missing cursor or row.
        args.columns = new String[]{"max(priority)+1"};
        args.selection = "parent_seq = ?";
        args.selectionArgs.add(parent);
        args.uri = SqlProvider.Contract.TagMaster.toUri("tag_mst");
        try (Cursor cursor = DataSourceUtil.query(args)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        }
    }

    private void setContentValues(ContentValues values, TagMaster data) {
        values.put("parent_seq", data.parentSeq);
        // is_parent is stored as the string "1" or "0".
        values.put("is_parent", data.isParent ? "1" : "0");
        values.put("name", data.name);
        values.put("priority", data.priority);
    }
}
