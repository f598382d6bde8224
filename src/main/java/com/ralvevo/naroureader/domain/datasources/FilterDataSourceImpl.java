/*
 * Stores filters in filter_table, a tree linked by parent_seq and ordered by priority, and keeps
 * their conditions in filter_sub_table in rows that share the filter's seq. Reads go through
 * DataSourceUtil with SqlProvider URIs. Multi-row writes run inside SqlUtility.transaction on
 * non-notifying URIs and then notify once. A FilterManager bundles one filter with its conditions
 * grouped by key; saving it rewrites the filter row, drops all its condition rows and reinserts
 * them in list order. Deletion walks the tree with a recursive query, so descendants are removed
 * along with their ancestors.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.utils.FilterManager;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FilterDataSourceImpl implements FilterDataSource {
    @Override
    public FilterBean get(long seq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        args.selection = "seq = ?";
        args.selectionArgs.add(seq);
        args.uri = SqlProvider.Contract.Filter
                .toUri("filter_table");

        // The lookup goes through provideCursor with a one-element array and returns null when no
        // filter has that seq.
        try(Cursor cursor = provideCursor(new long[]{seq})) {
            if(cursor != null && cursor.moveToFirst()) {
                FilterBean result = FilterBean.newInstance(cursor);
                return result;
            }

            return null;
        }
    }

    @Override
    public FilterManager getFilterManager(long seq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        // _id is aliased from the condition row's rowid. Main-table seq and priority are renamed
        // main_seq and main_priority so they do not clash with the s.* columns of the same name.
        args.columns = new String[]{"s.rowid _id",
                "m.parent_seq",
                "m.is_parent",
                "m.list_name",
                "m.novel_state",
                "m.novel_type",
                "m.reading_state",
                "m.seq main_seq",
                "m.priority main_priority",
                "s.*"};
        // Rows flagged is_parent = '1' give no result. The left join still returns one row for a
        // filter without conditions, with null s columns. Ordering by filter_type, then priority,
        // keeps each type's conditions together and in order.
        args.selection = "m.seq = ? and m.is_parent != ?";
        args.selectionArgs.add(seq);
        args.selectionArgs.add("1");
        args.orderBy = "s.filter_type, s.priority";
        args.uri = SqlProvider.Contract.Filter
                .toUri("filter_table m left join filter_sub_table s" +
                        " on m.seq = s.seq", seq);

        try(Cursor cursor = DataSourceUtil.query(args)) {
            FilterManager result;

            if(cursor != null && cursor.moveToFirst())
                result = FilterManager.newInstance(cursor);
            else
                result = null;

            return result;
        }
    }

    @Override
    public Cursor provideCursor(long[] seqArray) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        StringBuilder in = new StringBuilder();

        // seqArray must be non-empty: with no elements, in stays empty and substring(1) throws.
        // For {3, 7} the selection becomes "seq in (?,?)". The caller owns the returned cursor and
        // must close it.
        for(long seq: seqArray) {
            in.append(",?");
            args.selectionArgs.add(seq);
        }

        args.selection = "seq in ("+
                in.substring(1)
                +")";
        args.orderBy = "priority";
        args.uri = SqlProvider.Contract.Filter
                .toUri("filter_table");

        Cursor result = DataSourceUtil.query(args);

        return result;
    }

    @Override
    public CursorDataLoader provideLoader(long parentSeq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        args.selection = "parent_seq = ?";
        args.selectionArgs.add(parentSeq);
        args.orderBy = "priority";
        args.uri = SqlProvider.Contract.Filter.toUri("filter_table");

        return DataSourceUtil.provideDataLoader(args);
    }

    @Override
    public int nextPriority(long parentSeq) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        int result;

        // For children at priorities 0, 1 and 2 this yields 3. With no children, max() is NULL, so
        // the sum is NULL too.
        args.columns = new String[]{"max(priority)+1"};
        args.selection = "parent_seq = ?";
        args.selectionArgs.add(parentSeq);
        args.uri = SqlProvider.Contract.Filter
                .toUri("filter_table");
        try(Cursor cursor = DataSourceUtil.query(args)) {
            if(cursor != null && cursor.moveToFirst())
                result = cursor.getInt(0);
            else
                result = 0;
        }

        return result;
    }

    @Override
    public int update(long seq, String listName) {
        SqlArgs.Update args = SqlArgs.Update.obtain();

        args.where = "seq = ?";
        args.selectionArgs.add(seq);
        args.uri = SqlProvider.Contract.Filter.toUri("filter_table", seq);
        args.values.put("list_name", listName);

        return DataSourceUtil.update(args);
    }

    /**
     * Writes every filter_table column except seq. is_parent is stored as the text "1" or "0",
     * matching the != "1" test in getFilterManager.
     */
    private void setContentValues(ContentValues values, FilterBean filter) {
        values.put("parent_seq", filter.parentSeq);
        values.put("is_parent", filter.isParent ? "1" : "0");
        values.put("priority", filter.getPriority());
        values.put("list_name", filter.getListName());
        values.put("novel_type", filter.getNovelType());
        values.put("reading_state", filter.getReadingState());
        values.put("novel_state", filter.getNovelState());
    }

    @Override
    public void update(List<FilterBean> filterBeans) {
        // Each filter is updated by seq on a non-notifying URI, and one notification follows the
        // loop inside the transaction callback.
        SqlUtility.transaction(()->{
            Uri filterUri = SqlProvider.Contract.Filter.toUriWithoutNotify("filter_table");
            for(FilterBean filter: filterBeans) {
                SqlArgs.Update args = SqlArgs.Update.obtain();

                args.uri = filterUri;
                args.where = "seq = ?";
                args.selectionArgs.add(filter.getSeq());
                setContentValues(args.values, filter);
                DataSourceUtil.update(args);
            }

            DataSourceUtil.notifyChange(SqlProvider.Contract.Filter.toNotificationUri());

            return true;
        });
    }

    @Override
    public void updatePriority(List<FilterBean> filterBeans, boolean batch) {
        SqlUtility.transaction(()->{
            Uri filterUri = SqlProvider.Contract.Filter.toUriWithoutNotify("filter_table");
            for(FilterBean filter: filterBeans) {
                SqlArgs.Update args = SqlArgs.Update.obtain();

                args.uri = filterUri;
                args.where = "seq = ?";
                args.selectionArgs.add(filter.getSeq());
                args.values.put("priority", filter.getPriority());
                DataSourceUtil.update(args);
            }

            // When batch is false, this method sends no notification.
            if(batch)
                DataSourceUtil.notifyChange(SqlProvider.Contract.Filter.toNotificationUri());

            return true;
        });
    }

    @Override
    public void update(FilterManager manager) {
        // A null manager returns before any transaction starts.
        if(manager == null)
            return;

        SqlUtility.transaction(()->{
            return updateWithoutTransaction(manager);
        });
    }

    @Override
    public Uri put(String listName, int novelType) {
        SqlArgs.Insert args = SqlArgs.Insert.obtain();

        // Only the name and novel type are written; the other columns are not set here.
        args.values.put("list_name", listName);
        args.values.put("novel_type", novelType);
        args.uri = SqlProvider.Contract.Filter.toUri("filter_table");

        return DataSourceUtil.insert(args);
    }

    @Override
    public Uri put(FilterBean filter) {
        // Places the new filter after its siblings, e.g. priority 3 when the siblings hold 0 to 2.
        filter.setPriority(nextPriority(filter.parentSeq));
        SqlArgs.Insert args = SqlArgs.Insert.obtain();
        setContentValues(args.values, filter);
        args.uri = SqlProvider.Contract.Filter.toUri("filter_table");

        return DataSourceUtil.insert(args);
    }

    @Override
    public void put(FilterManager manager) {
        SqlUtility.transaction(()->{
            FilterBean filter = manager.getFilterBean();
            filter.setPriority(nextPriority(filter.parentSeq));
            // The new seq is read from the last segment of the insert URI. A negative value makes
            // the callback return false, and no condition rows are written. The seq is stored back
            // on the bean so that updateWithoutTransaction targets the new row.
            long result = ContentUris.parseId(put(filter));
            if(result < 0)
                return false;

            filter.setSeq(result);

            updateWithoutTransaction(manager);
            return true;
        });
    }

    @Override
    public void delete(long[] seq) {
        if(seq == null || seq.length == 0)
            return;

        StringBuilder builder = new StringBuilder();
        String[] args = new String[seq.length];
        // For seq {5, 9} the placeholders become "?,?" and args becomes ["5", "9"].
        for(int i = 0; i < seq.length; ++ i) {
            builder.append(",?");
            args[i] = String.valueOf(seq[i]);
        }

        // selects the given filters together with all of their descendants
        String sql = "with recursive r as ("+
                " select * from filter_table"+
                " where seq in("+
                builder.substring(1)+
                ") union all select filter_table.* from "+
                "filter_table, r where "+
                "filter_table.parent_seq = r.seq"+
                ") select seq from r";

        // notifyUris stays null when the query returns nothing, so no notifications are sent.
        Set<Uri> notifyUris = null;
        builder.setLength(0);
        SQLiteDatabase db = DbOpenHelper.getInstance().getReadableDatabase();
        try{
            // The early return inside the cursor block still passes through finally, which ends
            // the transaction without marking it successful.
            db.beginTransactionNonExclusive();
            try(Cursor cursor = db.rawQuery(sql, args)) {
                if(cursor == null || !cursor.moveToFirst())
                    return;

                notifyUris = new HashSet<>(cursor.getCount());
                // args and builder are refilled with every seq the recursive query found,
                // descendants included. The delete therefore removes the whole subtree at once,
                // and each removed filter gets its own notification URI.
                args = new String[cursor.getCount()];
                int index = 0;
                do {
                    args[index] = String.valueOf(cursor.getLong(0));
                    Uri uri = SqlProvider.Contract.Filter
                            .toNotificationUri(args[index]);
                    notifyUris.add(uri);
                    ++ index;
                    builder.append(",?");
                }while(cursor.moveToNext());
            }

            db.delete("filter_table", "seq in("+builder.substring(1)+")", args);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // Notifications go out only after endTransaction, so observers re-query after the deletion
        // has been committed.
        if(notifyUris != null) {
            for(Uri uri: notifyUris) {
                DataSourceUtil.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * The caller supplies the transaction. The filter's own seq both selects the main row and keys
     * its condition rows.
     */
    private boolean updateWithoutTransaction(FilterManager filterManager) {
        FilterBean filter = filterManager.getFilterBean();
        final long parentSeq = filter.getSeq();
        SqlArgs.Update updateArgs = SqlArgs.Update.obtain();
        updateArgs.where = "seq = ?";
        updateArgs.selectionArgs.add(parentSeq);
        setContentValues(updateArgs.values, filter);
        updateArgs.uri = SqlProvider.Contract.Filter
                .toUriWithoutNotify("filter_table", parentSeq);
        DataSourceUtil.update(updateArgs);

        // All existing conditions are dropped before reinsertion, so the stored set ends up equal
        // to the manager's contents.
        SqlArgs.Delete delArgs = SqlArgs.Delete.obtain();
        delArgs.where = "seq = ?";
        delArgs.selectionArgs.add(parentSeq);
        delArgs.uri = SqlProvider.Contract.Filter
                .toUriWithoutNotify("filter_sub_table", parentSeq);
        DataSourceUtil.delete(delArgs);

        for(int i = 0; i < filterManager.size(); ++ i) {
            List<FilterSubBean> filters = filterManager.get(filterManager.keyAt(i));
            for(int j = 0; j < filters.size(); ++ j) {
                SqlArgs.Insert args = SqlArgs.Insert.obtain();
                FilterSubBean bean = filters.get(j);
                // Priority is rewritten as the index within its key's list, so each list is stored
                // as 0, 1, 2 and so on, in its current order.
                bean.setPriority(j);
                args.values.put("seq", parentSeq);
                args.values.put("priority", bean.getPriority());
                args.values.put("filter_type", bean.getFilterType());
                args.values.put("condition", bean.getCondition());
                args.values.put("sub_key", bean.getSubKey());
                args.uri = SqlProvider.Contract.Filter
                        .toUriWithoutNotify("filter_sub_table", parentSeq);
                DataSourceUtil.insert(args);
            }
        }

        // Only the URI for this filter's seq is notified; the writes themselves used non-notifying
        // URIs.
        DataSourceUtil.notifyChange(SqlProvider.Contract.Filter
                .toNotificationUri(String.valueOf(parentSeq)));
        return true;
    }
}
