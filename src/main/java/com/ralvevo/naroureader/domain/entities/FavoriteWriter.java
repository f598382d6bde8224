/*
 * Holds a favorite-author entry, built either from a WriterInfo or from a database row. Accessor
 * caches column positions from a Cursor and update reads the current row through them, so both
 * must see the same column layout. clone returns a shallow copy.
 */
package com.ralvevo.naroureader.domain.entities;

import android.database.Cursor;

import com.ralvevo.naroureader.utils.ApiUtil;

import java.io.Serializable;

/**
 * お気に入りに登録されているユーザのエントリ
 */
public class FavoriteWriter implements Serializable, Cloneable {

    /**
     * 特定のサイト、ユーザ名に該当する情報のみを含むクラスを生成
     * @param info 情報元
     */
    static public FavoriteWriter from(final WriterInfo info) {
        // Only the user ID, name and site are set here; the note and both timestamps stay null.
        // ApiUtil.mapDiv converts the site instead of copying it as is.
        final FavoriteWriter writer = new FavoriteWriter();
        writer.userID = info.userID;
        writer.writer = info.writer;
        writer.div = ApiUtil.mapDiv(info.div);
        return writer;
    }

    static public class Accessor {
        public int  userID;
        public int  writer;
        public int  div;
        public int  note;
        public int  registeredAt;
        public int  updatedAt;

        /**
         * Each position is -1 when the cursor has no column of that name.
         */
        public void update(final Cursor c) {
            userID = c.getColumnIndex("user_id");
            writer = c.getColumnIndex("writer");
            div = c.getColumnIndex("div");
            note = c.getColumnIndex("note");
            registeredAt = c.getColumnIndex("registered_at");
            updatedAt = c.getColumnIndex("updated_at");
        }
    }

    public String   userID;       // ユーザID
    public String   writer;     // 作者
    public String   div;        // 小説サイト
    public String   note;       // 作者に対するメモ
    public String   registeredAt; // 登録日時
    public String   updatedAt;    // 更新日時

    public void update(final Cursor c, final Accessor accessor) {
        userID = c.getString(accessor.userID);
        writer = c.getString(accessor.writer);
        div = c.getString(accessor.div);
        note = c.getString(accessor.note);
        registeredAt = c.getString(accessor.registeredAt);
        updatedAt = c.getString(accessor.updatedAt);
    }

    /**
     * super.clone works because the class implements Cloneable, and it gives a copy that shares
     * the String fields. The catch branch does the same copy by hand.
     */
    @Override
    public FavoriteWriter clone() {
        try {
            return (FavoriteWriter)super.clone();
        } catch (CloneNotSupportedException e) {
            final FavoriteWriter clone = new FavoriteWriter();
            clone.userID = userID;
            clone.writer = writer;
            clone.div = div;
            clone.note = note;
            clone.registeredAt = registeredAt;
            clone.updatedAt = updatedAt;
            return clone;
        }
    }
}
