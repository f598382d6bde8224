/*
 * Reads and writes favorite-writer rows in favorite_writer through SqlProvider content URIs, keyed
 * by user id and div. Each operation fills a pooled SqlArgs object (selection, values, uri) and
 * hands it to DataSourceUtil, or for batches to the ContentResolver directly. Batch writes run
 * inside SqlUtility.transaction against URIs that do not notify. After the loop they send one
 * change notification on the table's notification URI, so observers hear once per batch rather
 * than once per row.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentResolver;
import android.database.Cursor;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.SqlUtility;
import com.ralvevo.naroureader.utils.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class FavoriteWriterDataSourceImpl implements FavoriteWriterDataSource {
    @Override
    public CursorDataLoader load(String userId, String div) {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        // Matches one writer within one div, and the URI is built from the same div and userId.
        args.selection = "user_id = ? and div = ?";
        args.selectionArgs.add(userId);
        args.selectionArgs.add(div);
        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUri("favorite_writer",div,userId);

        return DataSourceUtil.provideDataLoader(args);
    }

    @Override
    public CursorDataLoader load(String[] orderBy, String search) {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        // A null or empty search leaves selection unset, so every favorite is returned. Otherwise
        // the escaped text is bound twice, once per placeholder, and matches a substring of either
        // writer or note, with '$' as the LIKE escape character.
        if(search != null && search.length() > 0) {
            search = SqlUtility.escape(search);
            args.selection = "writer like '%' || ? || '%' escape '$' " +
                    "or note like '%' || ? || '%' escape '$'";
            args.selectionArgs.add(search);
            args.selectionArgs.add(search);
        }

        // Columns are joined with commas, e.g. {"writer", "updated_at desc"} gives
        // "writer,updated_at desc".
        args.orderBy = StringUtil.join(",", orderBy);
        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUri("favorite_writer");

        return DataSourceUtil.provideDataLoader(args);
    }

    @Override
    public Map<String, FavoriteWriter> getUsers() {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUri("favorite_writer");

        try(Cursor cursor = DataSourceUtil.query(args)) {
            // A null or empty cursor yields Collections.emptyMap(), which is immutable, so callers
            // must not add to the result.
            if(cursor == null || !cursor.moveToFirst())
                return Collections.emptyMap();

            HashMap<String, FavoriteWriter> results = new HashMap<>(cursor.getCount());
            // The accessor is prepared once from the cursor and reused for every row.
            FavoriteWriter.Accessor accessor = new FavoriteWriter.Accessor();
            accessor.update(cursor);
            do {
                FavoriteWriter favorite = new FavoriteWriter();
                favorite.update(cursor, accessor);
                // Keyed only by userID: if the same user appears in several divs, the row read
                // last replaces the earlier ones.
                results.put(favorite.userID, favorite);
            }while(cursor.moveToNext());

            return results;
        }
    }

    @Override
    public void put(FavoriteWriter favorite) {
        // registered_at and updated_at come from two different DateUtil calls.
        String registeredAt = DateUtil.jstString(DateUtil.jstInstance());
        String updatedAt = DateUtil.getDateString();

        SqlArgs.Insert args = SqlArgs.Insert.obtain();

        args.values.put("user_id", favorite.userID);
        args.values.put("writer", favorite.writer);
        args.values.put("div", favorite.div);
        args.values.put("note", favorite.note);
        args.values.put("registered_at", registeredAt);
        args.values.put("updated_at", updatedAt);

        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUri("favorite_writer", favorite.div, favorite.userID);

        DataSourceUtil.insert(args);
    }

    @Override
    public void put(FavoriteWriter[] favorites) {
        final ContentResolver resolver = DataSourceUtil.getContentResolver();
        // One args object is reused for every row. The timestamps are set once, so all inserted
        // rows share them, and the per-row columns are overwritten on each pass.
        final SqlArgs.Insert args = SqlArgs.Insert.obtain();
        String registeredAt = DateUtil.jstString(DateUtil.jstInstance());
        String updatedAt = DateUtil.getDateString();
        args.values.put("registered_at",registeredAt);
        args.values.put("updated_at", updatedAt);
        // Inserts go to a URI that does not notify; the single notifyChange after the transaction
        // covers the whole batch.
        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUriWithoutNotify("favorite_writer");

        SqlUtility.transaction(()->{
            for(FavoriteWriter favorite: favorites) {
                // A row whose insert throws is skipped and the loop carries on with the next
                // favorite.
                try{
                    args.values.put("user_id", favorite.userID);
                    args.values.put("writer", favorite.writer);
                    args.values.put("div", favorite.div);
                    args.values.put("note", favorite.note);
                    resolver.insert(args.uri, args.values);
                }
                catch(final Exception ignored) {
                }
            }

            return true;
        });

        // args is recycled only after the transaction has finished with it and must not be used
        // afterwards.
        args.recycle();
        resolver.notifyChange(SqlProvider.Contract.FavoriteWriter.toNotificationUri(), null);
    }

    @Override
    public void update(FavoriteWriter[] favorites) {
        final ContentResolver resolver = DataSourceUtil.getContentResolver();
        final SqlArgs.Update args = SqlArgs.Update.obtain();

        String updatedAt = DateUtil.getDateString();

        // Only writer, note and updated_at change. Rows are found by user_id and div, and
        // registered_at is left as it was.
        args.where = "user_id = ? and div = ?";
        args.values.put("updated_at", updatedAt);
        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUriWithoutNotify("favorite_writer");

        SqlUtility.transaction(()->{
            for(FavoriteWriter favorite: favorites) {
                try{
                    // selectionArgs is cleared because args is shared across iterations; without
                    // this the where clause would also receive earlier favorites' ids.
                    args.selectionArgs.clear();
                    args.selectionArgs.add(favorite.userID);
                    args.selectionArgs.add(favorite.div);
                    args.values.put("writer", favorite.writer);
                    args.values.put("note", favorite.note);
                    resolver.update(args.uri, args.values, args.where, args.getSelectionArgs());
                }
                catch(final Exception ignored) {
                }
            }

            return true;
        });

        args.recycle();
        resolver.notifyChange(SqlProvider.Contract.FavoriteWriter.toNotificationUri(), null);
    }

    @Override
    public void delete(FavoriteWriter favorite) {
        SqlArgs.Delete args = SqlArgs.Delete.obtain();

        // Removes the single row for this user in this div.
        args.where = "div = ? and user_id = ?";
        args.selectionArgs.add(favorite.div);
        args.selectionArgs.add(favorite.userID);
        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUri("favorite_writer", favorite.div, favorite.userID);

        DataSourceUtil.delete(args);
    }

    @Override
    public void delete(FavoriteWriter[] favorites) {
        final ContentResolver contentResolver = DataSourceUtil.getContentResolver();
        final SqlArgs.Delete args = SqlArgs.Delete.obtain();

        // Batch deletion matches on user_id alone, so every div's row for each listed user is
        // removed.
        args.where = "user_id = ?";
        args.uri = SqlProvider.Contract.FavoriteWriter
                .toUriWithoutNotify("favorite_writer");

        SqlUtility.transaction(() -> {
            // The try wraps the whole loop: an exception stops the remaining deletes, and the
            // callback still returns true.
            try {
                final String[] whereArgs = {null};

                for (FavoriteWriter favorite : favorites) {
                    whereArgs[0] = favorite.userID;
                    contentResolver.delete(args.uri, args.where, whereArgs);
                }
            } catch (final Exception ignored) {
            }

            return true;
        });

        args.recycle();
        contentResolver.notifyChange(SqlProvider.Contract.FavoriteWriter.toNotificationUri(), null);
    }
}
