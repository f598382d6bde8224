/*
 * Owns the update.dat database, which holds the update_queue, queued_ncode and download_queue
 * tables, through a single helper created lazily. onCreate builds the version 3 schema directly.
 * onUpgrade replays the changes from an older version in order.
 */
package com.ralvevo.naroureader.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvevo.naroureader.RootModule;

public class UpdateServiceDbHelper extends SQLiteOpenHelper {

    private static final String DB = "update.dat";
    private static final int DB_VERSION = 3;
    private static UpdateServiceDbHelper sInstance;

    /**
     * Synchronized so that concurrent first calls share one helper, built on RootModule's context.
     */
    public static synchronized UpdateServiceDbHelper getInstance() {
        if (null == sInstance) {
            sInstance = new UpdateServiceDbHelper(RootModule.getContext());
        }
        return sInstance;
    }

    private UpdateServiceDbHelper(Context context) {
        super(context, DB, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        String sql = "create table update_queue(_id integer primary key autoincrement,mode text,item blob,priority integer,cost integer,whole_flg text,done_flg text,item_ver integer);";
        database.execSQL(sql);
        sql = "create table queued_ncode(_id integer primary key autoincrement,ncode text,flg text default '0');";
        database.execSQL(sql);
        sql = "create table download_queue(_id integer primary key autoincrement,ncode text,number integer,url text);";
        database.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        String sql;
        // 旧バージョンから順に適用するため意図的にフォールスルーする
        switch (oldVersion) {
            case 1:
                sql = "create table download_queue(_id integer primary key autoincrement,ncode text,number integer,url text);";
                database.execSQL(sql);
                sql = "alter table update_queue add column item_ver integer default 0;";
                database.execSQL(sql);
            case 2:
                sql = "alter table update_queue add column mode text;";
                database.execSQL(sql);
                sql = "alter table queued_ncode add column flg text default '0';";
                database.execSQL(sql);
            // Any other old version makes no change.
            case 3:
            default:
                break;
        }
    }

}
