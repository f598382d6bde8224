/*
 * Caches text pages as gzip-compressed JSON in text_cache_table of the WebCacheDbHelper database,
 * keyed by session ID, update stamp, ncode and page number. putText serialises a Cache, compresses
 * it and stores the result as a blob; getText reads that blob and reverses both steps. The two
 * clearOldText methods remove rows from other sessions, or rows for one ncode that carry a
 * different update stamp.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvevo.naroureader.content.WebCacheDbHelper;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.cache.Cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;

public class WebCacheDataSourceImpl implements WebCacheDataSource {
    private static final String TAG = "WebCacheDataSourceImpl";
    private static final String[] COLUMN_DATA = {"data"};
    private final Context context;

    WebCacheDataSourceImpl(Context context) {
        this.context = context;
    }

    /**
     * Each call asks WebCacheDbHelper.getInstance for the helper, so no database handle is held in
     * a field.
     */
    private WebCacheDbHelper db() {
        return WebCacheDbHelper.getInstance(context);
    }

    private SQLiteDatabase getReadableDatabase() {
        return db().getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        return db().getWritableDatabase();
    }

    @Override
    public Cache getText(long sessionId, String updatedAt, String ncode, int number) {
        try (Cursor c = getReadableDatabase().query("text_cache_table", WebCacheDataSourceImpl.COLUMN_DATA,
                "session_id = ? and updated_at = ? and ncode = ? and number = ?",
                new String[]{String.valueOf(sessionId), updatedAt, ncode, String.valueOf(number)},
                null, null, null)) {
            if (c == null || !c.moveToFirst())
                return null;

            // The blob is decompressed and decoded with the platform default charset, which
            // matches the getBytes call in putText.
            byte[] data = c.getBlob(0);
            try (
                    InputStream input = new GZIPInputStream(new ByteArrayInputStream(data));
                    OutputStream os = new ByteArrayOutputStream()
            ) {
                CommonUtil.copy(input, os);
                return Cache.fromJson(os.toString());
            }
        } catch (InterruptedException | IOException | JSONException e) {
            // an unreadable cache entry is treated as a miss
            return null;
        }
    }

    @Override
    public void putText(long sessionId, String updatedAt, String ncode, int number, Cache cache) throws IOException, JSONException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // The gzip stream must be closed before toByteArray so that the compressed trailer is
        // flushed into bao; reading it earlier would give a truncated blob.
        try (OutputStream gos = new GZIPOutputStream(bao)) {
            gos.write(cache.toJson().getBytes());
        }
        byte[] data = bao.toByteArray();

        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("updated_at", updatedAt);
        values.put("ncode", ncode);
        values.put("number", number);
        values.put("data", data);

        SQLiteDatabase db = getWritableDatabase();
        // If the row conflicts with a table constraint, the existing row is replaced and the
        // insert does not fail.
        db.insertWithOnConflict("text_cache_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void clearOldText(long sessionId) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the rows of the given session are kept; for example, a sessionId of 7 deletes every
        // row stored under any other session.
        db.delete("text_cache_table", "session_id != ?", new String[]{String.valueOf(sessionId)});
    }

    @Override
    public void clearOldText(String updateAt, String ncode) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete is limited to one ncode: that ncode's rows with any other updated_at value
        // are removed, and other ncodes are untouched.
        db.delete("text_cache_table", "updated_at != ? and ncode = ?", new String[]{updateAt, ncode});
    }
}
