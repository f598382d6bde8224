/*
 * Removes condition rows from filter_sub_table and notifies the URIs of the filters that owned
 * them. delete binds the types and conditions into IN lists and collects the affected seqs before
 * deleting. deleteByWriter goes through DataSourceUtil with a SqlProvider URI.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.filters.FilterType;

import java.util.ArrayList;
import java.util.List;

public class FilterSubDataSourceImpl implements FilterSubDataSource{
    @Override
    public void delete(String[] condition, FilterType... filterType) {
        // Returns without touching the database if either array is null or empty, which also keeps
        // both IN lists non-empty.
        if(condition == null || condition.length == 0 ||
                filterType == null || filterType.length == 0)
            return;
        // args holds the type values first and the conditions after them. Types {A, B} with
        // conditions {"x"} give [value of A, value of B, "x"] and "filter_type in(?,?) and
        // condition in(?)".
        String[] args = new String[condition.length+filterType.length];
        StringBuilder builder = new StringBuilder(filterType.length*2);
        {
            int i = 0;
            for (FilterType type : filterType) {
                builder.append(",?");
                args[i] = String.valueOf(type.value());
                ++ i;
            }
        }
        String whereType = "filter_type in("+
                builder.substring(1)+
                ")";
        builder.setLength(0);
        {
            int i = filterType.length;
            for (String value : condition) {
                builder.append(",?");
                args[i] = (value);
                ++ i;
            }
        }
        String whereCondition = "condition in("+
                builder.substring(1)+
                ")";

        String where = whereType+" and "+whereCondition;
        List<Uri> notifyUris = new ArrayList<>();
        SQLiteDatabase db = DbOpenHelper.getInstance().getWritableDatabase();
        // Distinct seqs are read before the delete, because the rows that name the affected
        // filters are gone afterwards.
        try(Cursor cursor = db.query(true,
                "filter_sub_table",
                new String[]{"seq"},
                where,
                args,
                null,
                null,
                null,
                null)) {
            if (cursor == null)
                return;
            while (cursor.moveToNext()) {
                long seq = cursor.getLong(0);
                notifyUris.add(SqlProvider.Contract.Filter
                        .toNotificationUri(String.valueOf(seq)));
            }
        }

        db.delete("filter_sub_table", where, args);
        ContentResolver contentResolver = DataSourceUtil.getContentResolver();
        for(Uri uri: notifyUris) {
            contentResolver.notifyChange(uri, null);
        }
    }

    @Override
    public int deleteByWriter(String writer) {
        SqlArgs.Delete args = SqlArgs.Delete.obtain();

        // only removes writer conditions once no list entry refers to the writer any more
        args.where = "filter_type in(?,?) and "+
                "condition = ? and not exists (select * from "+
                "list_table where writer = ?)";
        // Both writer types are bound, and writer is bound twice: once for condition and once for
        // the list_table check.
        args.selectionArgs.add(FilterType.Writer.value());
        args.selectionArgs.add(FilterType.NotWriter.value());
        args.selectionArgs.add(writer);
        args.selectionArgs.add(writer);

        args.uri = SqlProvider.Contract.Filter.toUri("filter_sub_table");

        return DataSourceUtil.delete(args);
    }
}
