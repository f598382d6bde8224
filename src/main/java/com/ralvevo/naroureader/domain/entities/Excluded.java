/*
 * Holds an excluded user or novel entry that is filled from a database row. Accessor resolves the
 * column positions from a Cursor once, and update then reads the current row through those
 * positions, so Accessor.update must run on a cursor with the same columns before Excluded.update
 * is called. clone gives a shallow copy.
 */
package com.ralvevo.naroureader.domain.entities;

import android.database.Cursor;

import com.ralvevo.naroureader.enums.ExcludedType;

import java.io.Serializable;

/**
 * 登録した除外ユーザ/小説のエントリ
 */
public class Excluded implements Serializable, Cloneable {
    public static class Accessor {
        public int    id;
        public int    excludedType;
        public int    condition;
        public int    div;
        public int    aux;
        public int    note;
        public int    registeredAt;
        public int    updatedAt;
        public int    sub;

        /**
         * getColumnIndex gives -1 for a column the cursor lacks, so each field holds -1 when its
         * column is absent.
         */
        public void update(final Cursor c) {
            this.id = c.getColumnIndex("_id");
            this.excludedType = c.getColumnIndex("excluded_type");
            this.condition = c.getColumnIndex("condition");
            this.div = c.getColumnIndex("div");
            this.aux = c.getColumnIndex("aux");
            this.note = c.getColumnIndex("note");
            this.registeredAt = c.getColumnIndex("registered_at");
            this.updatedAt = c.getColumnIndex("updated_at");
            this.sub = c.getColumnIndex("sub");
        }
    }

    /**
     * Stays -1 until update copies the row's _id into it.
     */
    public long id = -1L;
    public ExcludedType excludedType;
    public String   condition;  // 条件(userID または小説ID)
    public String   div;        // 小説サイト
    public String   aux;        // 冗長なデータ・補助データ
    public String   note;       // 除外理由などのメモ
    public String   registeredAt; // 登録日時
    public String   updatedAt;    // 更新日時

    public void update(final Cursor c, final Accessor accessor) {
        this.id = c.getLong(accessor.id);
        // ExcludedType.from turns the stored integer into the enum.
        this.excludedType = ExcludedType.from(c.getInt(accessor.excludedType));
        this.condition = c.getString(accessor.condition);
        this.div = c.getString(accessor.div);
        this.aux = c.getString(accessor.aux);
        this.note = c.getString(accessor.note);
        this.registeredAt = c.getString(accessor.registeredAt);
        this.updatedAt = c.getString(accessor.updatedAt);
    }

    /**
     * Excluded implements Cloneable, so super.clone succeeds and returns a field copy that shares
     * the same String and enum references. The catch branch copies the same fields by hand.
     */
    @Override
    public Excluded clone() {
        try {
            return (Excluded)super.clone();
        } catch (CloneNotSupportedException e) {
            final Excluded clone = new Excluded();
            clone.id = id;
            clone.excludedType = excludedType;
            clone.condition = condition;
            clone.div = div;
            clone.aux = aux;
            clone.note = note;
            clone.registeredAt = registeredAt;
            clone.updatedAt = updatedAt;
            return clone;
        }
    }
}
