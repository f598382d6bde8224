/*
 * Author record read from a database row: the ID, name and site, the favorite and excluded flags,
 * and the latest held title and last read title with their times. Accessor.update caches each
 * column's position for a Cursor, and update then reads the current row through those positions,
 * so the cursor must have the same columns. clone gives a copy that shares the String fields.
 */
package com.ralvevo.naroureader.domain.entities;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * 小説の作者情報を管理
 */
public class WriterInfo implements Serializable {
    static public class Accessor {
        public int userID;
        public int writer;
        public int isFavorite;
        public int isExcluded;
        public int latestImported;
        public int latestImportedAt;
        public int lastRead;
        public int lastReadAt;
        public int div;

        /**
         * A column missing from the cursor leaves its position at -1.
         */
        public void update(final Cursor c) {
            this.userID = c.getColumnIndex("user_id");
            this.writer = c.getColumnIndex("writer");
            this.isFavorite = c.getColumnIndex("is_favorite");
            this.isExcluded = c.getColumnIndex("is_excluded");
            this.latestImported = c.getColumnIndex("latest_imported");
            this.latestImportedAt = c.getColumnIndex("latest_imported_at");
            this.lastRead = c.getColumnIndex("last_read");
            this.lastReadAt = c.getColumnIndex("last_read_at");
            this.div = c.getColumnIndex("div");
        }
    }

    public String   userID;     // ユーザID
    public String   writer;     // ユーザ名 ( a.k.a. クリエイター ) 
    public boolean  isFavorite; // お気に入り作者か
    public boolean  isExcluded; // 除外作者か
    public String   latestImported; // 保有する最新作品名
    public String   latestImportedAt; // 保有する最新作品日時
    public String   lastRead;       // 最後に読んだ小説タイトル
    public String   lastReadAt;     // 最後に読んだ日時
    public String   div;        // 小説投稿サイト

    /**
     * フィールド値更新
     */
    public void update(final Cursor c, final Accessor accessor) {
        this.userID = c.getString(accessor.userID);
        this.writer = c.getString(accessor.writer);
        // A flag is true for any non-empty text. Null or "" gives false, while "0" gives true.
        this.isFavorite = !TextUtils.isEmpty(c.getString(accessor.isFavorite));
        this.isExcluded = !TextUtils.isEmpty(c.getString(accessor.isExcluded));
        this.latestImported = c.getString(accessor.latestImported);
        this.latestImportedAt = c.getString(accessor.latestImportedAt);
        this.lastRead = c.getString(accessor.lastRead);
        this.lastReadAt = c.getString(accessor.lastReadAt);
        this.div = c.getString(accessor.div);
    }

    /**
     * インスタンスの複製
     */
    public WriterInfo clone() {
        try {
            return (WriterInfo)super.clone();
        } catch (final CloneNotSupportedException e) {
            final WriterInfo clone = new WriterInfo();
            clone.userID = this.userID;
            clone.writer = this.writer;
            clone.isFavorite = this.isFavorite;
            clone.isExcluded = this.isExcluded;
            clone.latestImported = this.latestImported;
            clone.latestImportedAt = this.latestImportedAt;
            clone.lastRead = this.lastRead;
            clone.lastReadAt = this.lastReadAt;
            clone.div = this.div;
            return clone;
        }
    }
}
