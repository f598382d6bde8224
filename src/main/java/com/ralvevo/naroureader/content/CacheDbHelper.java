/*
 * Lazily created single SQLiteOpenHelper for cache.db, opened with the context from RootModule.
 * onCreate makes a ranking table, five list tables through CacheListTable and a key-value table.
 * Three of the list tables use the temp schema. onUpgrade adds only the instant-search and watch
 * list tables.
 */
package com.ralvevo.naroureader.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.database.CacheListTable;

public class CacheDbHelper extends SQLiteOpenHelper {
    public static final String DB = "cache.db";
    /**
     * Raising this number makes existing files go through onUpgrade when they are next opened.
     */
    private static final int DB_VERSION = (2);
    private static CacheDbHelper sInstance;

    /**
     * Checks for the file on disk without opening or creating the database.
     */
    public static synchronized boolean exists() {
        return RootModule.getContext().getDatabasePath(DB).exists();
    }

    /**
     * synchronized so that concurrent first calls share one instance.
     */
    public static synchronized CacheDbHelper getInstance() {
        if (sInstance == null) {
            Context context = RootModule.getContext();
            sInstance = new CacheDbHelper(context);
        }

        return sInstance;
    }

    private CacheDbHelper(Context context) {
        super(context, DB, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table ranking("
                + "_id integer primary key autoincrement,"
                + "div text,"
                + "r_type text,"
                + "rank integer,"
                + "ncode text,"
                + "point integer);");

        db.execSQL(CacheListTable.createTable("cache_ranking_table"));
        // The temp. prefix puts these tables in SQLite's per-connection temporary schema, so they
        // are not stored in cache.db.
        db.execSQL(CacheListTable.createTable("temp.cache_search_table"));
        db.execSQL(CacheListTable.createTable("temp.cache_instant_search_table"));
        db.execSQL(CacheListTable.createTable("temp.cache_import_table"));
        db.execSQL(CacheListTable.createTable("cache_watch_table"));

        db.execSQL("create table kv_table("
                + "k text,"
                + "v text,"
                + "update_datetime Char(19),"
                + "primary key(k));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any older version and adds only these two tables.
        db.execSQL(CacheListTable.createTable("temp.cache_instant_search_table"));
        db.execSQL(CacheListTable.createTable("cache_watch_table"));
    }
}
