/*
 * Opens one shared SQLite database kept in the app's cache directory and creates the single table
 * that caches downloaded text. Callers get it through getInstance, because the constructor is
 * private and only one instance exists per process.
 */
package com.ralvevo.naroureader.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class WebCacheDbHelper extends SQLiteOpenHelper {
    private static final String TAG = WebCacheDbHelper.class.getSimpleName();
    private static final int DB_VERSION = 1;
    public static final String DB = "web_cache.db";

    private static WebCacheDbHelper sInstance;

    public static synchronized WebCacheDbHelper getInstance(Context context) {
        if (sInstance == null) {
            // The instance holds the application context, so it keeps no activity alive. The
            // absolute path puts the file under getCacheDir instead of the default database
            // folder.
            sInstance = new WebCacheDbHelper(context.getApplicationContext(), new File(context.getCacheDir(), DB).getAbsolutePath());
        }
        return sInstance;
    }

    private WebCacheDbHelper(Context context, String db) {
        super(context, db, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table text_cache_table" +
                "(session_id integer," +
                "updated_at text," +
                "ncode text," +
                "number integer," +
                "data blob," +
                "primary key(session_id,updated_at,ncode,number)" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

}
