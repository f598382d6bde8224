/*
 * Stores bookmarks in bookmark_table, where each row points to its parent through parent_seq and
 * is ordered among its siblings by priority. Lookups, inserts and single updates go through
 * DataSourceUtil and the content resolver. tree and delete run recursive SQL directly on the
 * DbOpenHelper database. Batch updates run inside SqlUtility.transaction against a no-notify URI
 * and post one change notification at the end.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralvevo.naroureader.beans.BookmarkBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.List;

class BookmarkDataSourceImpl implements BookmarkDataSource {

    @Override
    public BookmarkBean get(long seq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.selection = "seq = ?";
        args.selectionArgs.add(seq);
        args.uri = SqlProvider.Contract.Bookmark.toUri("bookmark_table");
        // try-with-resources accepts a null cursor and skips closing it. null is returned when the
        // cursor is null or no row matches.
        try (Cursor dataCursor = DataSourceUtil.query(args)) {
            if (null != dataCursor) {
                if (dataCursor.moveToFirst()) {
                    return BookmarkBean.newInstance(dataCursor);
                }
            }
        }
        return null;
    }

    @Override
    public Cursor provideCursor(long[] list) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        // Builds one placeholder per seq; for example {4, 9} gives selection "seq in (?,?)". The
        // array must not be empty, because an empty sb makes substring(1) throw.
        StringBuilder sb = new StringBuilder(list.length * 2);
        for (long seq : list) {
            sb.append(',').append('?');
            args.selectionArgs.add(seq);
        }
        args.selection = "seq in (" + sb.substring(1) + ')';
        args.orderBy = "priority";
        args.uri = SqlProvider.Contract.Bookmark.toUri("bookmark_table");
        return DataSourceUtil.query(args);
    }

    @Override
    public CursorDataLoader provideLoader(long parent_seq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.selection = "parent_seq = ?";
        args.selectionArgs.add(parent_seq);
        args.orderBy = "priority";
        args.uri = SqlProvider.Contract.Bookmark.toUri("bookmark_table");

        return DataSourceUtil.provideDataLoader(args);
    }

    /**
     * Walks upward: it starts at the given seq, repeatedly adds the row whose seq equals the
     * current row's parent_seq, and finally drops the starting row, so only its ancestors come
     * back.
     */
    private static final String TREE_LOAD_SQL = "with recursive r as ( select * from bookmark_table where seq = ?" +
            " union all select bookmark_table.* from bookmark_table, r where bookmark_table.seq = r.parent_seq" +
            ") select * from r where r.seq != ?";

    @Override
    public BookmarkBean[] tree(long root) {
        // seq 0 gets no lookup and yields an empty array.
        if (0 == root) return new BookmarkBean[0];

        BookmarkBean[] ret;
        String root_str = String.valueOf(root);
        SQLiteDatabase dataBase = DbOpenHelper.getInstance().getReadableDatabase();
        try (Cursor cursor = dataBase.rawQuery(TREE_LOAD_SQL, new String[]{root_str, root_str})
        ) {
            if (null == cursor) {
                throw new IllegalStateException("bookmark load error");
            }
            // One extra slot is kept for noBookmark. For example, two ancestor rows give capacity
            // 3: the first row read goes to index 2, the second to 1, and idx then reaches 0 for
            // noBookmark.
            int capacity = cursor.getCount() + 1;
            ret = new BookmarkBean[capacity];
            int idx = capacity - 1;
            while (cursor.moveToNext()) {
                ret[idx--] = BookmarkBean.newInstanceWithThrow(cursor);
            }
            ret[idx] = BookmarkBean.noBookmark();
        }
        return ret;
    }

    @Override
    public Uri insert(BookmarkBean bookmarkBean) {
        // Priority is set before the values are copied, so the new row sorts after its siblings
        // and any priority the caller set is overwritten.
        bookmarkBean.priority = nextPriority(bookmarkBean.parentSeq);
        SqlArgs.Insert args = SqlArgs.Insert.obtain();
        setContentValues(args.values, bookmarkBean);
        args.uri = SqlProvider.Contract.Bookmark.toUri("bookmark_table");
        return DataSourceUtil.insert(args);
    }

    /**
     * Walks downward: it starts from the given seqs, adds every row whose parent_seq is already in
     * r, and deletes that whole set, so each seq's full subtree goes. %s takes the placeholder
     * list.
     */
    private static final String DELETE_SQL = "with recursive r as ( select * from bookmark_table where " +
            "seq in(%s) union all select bookmark_table.* from bookmark_table, r where " +
            "bookmark_table.parent_seq = r.seq) delete from " +
            "bookmark_table where seq in(select seq from r)";

    @Override
    public void delete(long[] seqs) {
        // Returning early keeps "in()" from being built with no placeholders, and no notification
        // is sent.
        if (null == seqs || 0 == seqs.length)
            return;
        StringBuilder sb = new StringBuilder();
        String[] seqStrs = new String[seqs.length];
        for (int i = 0; i < seqs.length; ++i) {
            sb.append(',').append('?');
            seqStrs[i] = String.valueOf(seqs[i]);
        }
        // For example, seqs {3, 7} give "seq in(?,?)" bound to "3" and "7".
        String sql = String.format(DELETE_SQL, sb.substring(1));
        SQLiteDatabase dataBase = DbOpenHelper.getInstance().getReadableDatabase();
        dataBase.execSQL(sql, seqStrs);
        // execSQL bypasses the content resolver, so observers are notified here by hand.
        DataSourceUtil.getContentResolver().notifyChange(SqlProvider.Contract.Bookmark.toNotificationUri(), null);
    }

    @Override
    public int update(long seq, String name, String url, boolean di) {
        Uri uri = SqlProvider.Contract.Bookmark.toUri("bookmark_table");
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.uri = uri;
        args.where = "seq = ?";
        args.selectionArgs.add(seq);
        args.values.put("name", name);
        args.values.put("url", url);
        // Flags are stored as the strings "1" and "0", the same encoding setContentValues uses.
        args.values.put("di_flg", di ? "1" : "0");
        return DataSourceUtil.update(args);
    }

    @Override
    public void update(List<BookmarkBean> ret) {
        SqlUtility.transaction(() -> {
            // The no-notify URI stops each row update from firing its own notification; a single
            // notification follows the loop.
            Uri uri = SqlProvider.Contract.Bookmark.toUriWithoutNotify("bookmark_table");
            for (BookmarkBean bean : ret) {
                SqlArgs.Update args = SqlArgs.Update.obtain();
                args.uri = uri;
                args.where = "seq = ?";
                args.selectionArgs.add(bean.seq);
                // Every column is written, including parent_seq and priority, so a stale bean
                // would move or reorder the row.
                setContentValues(args.values, bean);

                DataSourceUtil.update(args);
            }
            DataSourceUtil.notifyChange(SqlProvider.Contract.Bookmark.toNotificationUri("bookmark_table"));
            return true;
        });
    }

    @Override
    public void updatePriority(List<BookmarkBean> updatedList, boolean notify) {
        SqlUtility.transaction(() -> {
            Uri uri = SqlProvider.Contract.Bookmark.toUriWithoutNotify("bookmark_table");
            for (BookmarkBean bean : updatedList) {
                SqlArgs.Update args = SqlArgs.Update.obtain();
                args.uri = uri;
                args.where = "seq = ?";
                args.selectionArgs.add(bean.seq);
                args.values.put("priority", bean.priority);
                DataSourceUtil.update(args);
            }
            if (notify)
                DataSourceUtil.notifyChange(SqlProvider.Contract.Bookmark.toNotificationUri("bookmark_table"));
            return true;
        });
    }

    /**
     * Copies every column except seq, so the key never changes through insert or update; booleans
     * become "1" or "0".
     */
    private void setContentValues(ContentValues contentValues, BookmarkBean bean) {
        contentValues.put("parent_seq", bean.parentSeq);
        contentValues.put("is_parent", bean.isParent ? "1" : "0");
        contentValues.put("name", bean.name);
        contentValues.put("url", bean.url);
        contentValues.put("di_flg", bean.isDirectImport ? "1" : "0");
        contentValues.put("priority", bean.priority);
    }

    @Override
    public int nextPriority(long parent_seq) {
        int ret = 0;
        SqlArgs.Select args = SqlArgs.Select.obtain();
        // For example, siblings with priorities 0, 1 and 4 give 5. A null or empty cursor leaves
        // ret at 0.
        args.columns = new String[]{"max(priority)+1"};
        args.selection = "parent_seq = ?";
        args.selectionArgs.add(parent_seq);
        args.uri = SqlProvider.Contract.Bookmark.toUri("bookmark_table");
        try (Cursor dataCursor = DataSourceUtil.query(args)) {
            if (null != dataCursor) {
                if (dataCursor.moveToFirst()) {
                    ret = dataCursor.getInt(0);
                }
            }
        }
        return ret;
    }

}
