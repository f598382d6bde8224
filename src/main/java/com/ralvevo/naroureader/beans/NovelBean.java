/*
 * Holds one row read from a Cursor with the columns ncode, number, subtitle, status_flg,
 * regist_date, update_date and chapter, plus a checked flag that is not read from any column. The
 * nested Accessor caches column indexes so that many rows of one cursor can be read without
 * looking them up again. update copies every column and then clears checked. needAddHourAndMin
 * copies longer date strings from another bean when this bean holds only their first ten
 * characters. equals compares ncode and number, and clone makes a shallow copy through
 * Object.clone.
 */
package com.ralvevo.naroureader.beans;

import android.database.Cursor;
import android.text.TextUtils;

public class NovelBean implements INcodeBean, Cloneable {
    /**
     * The status flag is kept as a String because update reads status_flg with getString, so
     * compare against these constants, not against numbers.
     */
    public static final String STATUS_FLG_NEW = "0";
    public static final String STATUS_FLG_READ = "1";
    public static final String STATUS_FLG_MOD = "2";

    private String ncode;
    private int number;
    private int chapter;
    private String subtitle;
    private String statusFlg;
    private String registDate;
    private String updateDate;
    /**
     * Selection state that exists only in memory; update sets it back to false each time a row is
     * loaded.
     */
    private transient boolean checked;

    public NovelBean() {}

    public NovelBean(String ncode, int number) {
        setNcode(ncode);
        setNumber(number);
    }

    public NovelBean(Cursor cursor, Accessor accessor) {
        update(cursor, accessor);
    }

    /**
     * Builds a new Accessor on every call, so the column indexes are looked up once per row; when
     * reading many rows, pass one shared Accessor to the other constructor.
     */
    public NovelBean(Cursor cursor) {
        update(cursor, new Accessor(cursor));
    }

    public void update(Cursor cursor, Accessor accessor) {
        // An Accessor made with the no-argument constructor is filled from the first row's cursor.
        // One whose ncode index is negative, because getColumnIndex returned -1, is resolved again
        // on every call.
        if (!accessor.isInitialized()) {
            accessor.update(cursor);
        }

        setNcode(cursor.getString(accessor.ncode));
        setNumber(cursor.getInt(accessor.number));
        setSubtitle(cursor.getString(accessor.subtitle));
        setStatusFlg(cursor.getString(accessor.statusFlg));
        setRegistDate(cursor.getString(accessor.registDate));
        setUpdateDate(cursor.getString(accessor.updateDate));
        setChapter(cursor.getInt(accessor.chapter));

        // Clears checked so that a reused bean does not keep the selection from the row it held
        // before.
        setChecked(false);
    }

    @Override
    public String getNcode() {
        return ncode;
    }

    public void setNcode(String ncode) {
        this.ncode = ncode;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getStatusFlg() {
        return statusFlg;
    }

    public void setStatusFlg(String statusFlg) {
        this.statusFlg = statusFlg;
    }

    public String getRegistDate() {
        return registDate;
    }

    public void setRegistDate(String registDate) {
        this.registDate = registDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        return "ncode["+ncode+"]"+
                " number["+number+"]"+
                " chapter["+chapter+"]"+
                " subtitle["+subtitle+"]"+
                " statusFlg["+statusFlg+"]"+
                " registDate["+registDate+"]"+
                " updateDate["+updateDate+"] ";
    }

    /**
     * Replaces a date that is exactly 10 characters long with the other bean's longer value when
     * that value starts with the same 10 characters, for example a 10-character date followed by a
     * time. It returns true if either date was replaced. novelBean must not be null.
     */
    public boolean needAddHourAndMin(NovelBean novelBean) {
        boolean registDateEdited = false;
        if (!TextUtils.isEmpty(registDate) && 10 == registDate.length()) {
            String date = novelBean.getRegistDate();
            if (!TextUtils.isEmpty(date) && 10 < date.length()
                    && registDate.equals(date.substring(0, 10))) {
                registDate = date;
                registDateEdited = true;
            }
        }

        if (!TextUtils.isEmpty(updateDate) && 10 == updateDate.length()) {
            String date = novelBean.getUpdateDate();
            if (!TextUtils.isEmpty(date) && 10 < date.length()
                    && updateDate.equals(date.substring(0, 10))) {
                updateDate = date;
                // Returning early here still reports a registDate change, because the registDate
                // branch has already run above.
                return true;
            }
        }
        return registDateEdited;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Overloads Object.equals rather than overriding it, so collections and hash maps still
     * compare by identity. A null ncode is never equal to anything, and novel must not be null.
     */
    public boolean equals(NovelBean novel) {
        return ncode != null && ncode.equals(novel.getNcode())
                && number == novel.getNumber();
    }

    @Override
    public NovelBean clone() {
        NovelBean bean = null;
        try {
            bean = (NovelBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Cached column indexes for one cursor's column layout; reuse an instance only with cursors
     * that have the same columns.
     */
    public static class Accessor {
        public int ncode;
        public int number;
        public int chapter;
        public int subtitle;
        public int statusFlg;
        public int registDate;
        public int updateDate;
        public boolean initialized;

        public Accessor(Cursor cursor) {
            update(cursor);
        }

        public Accessor() {}

        /**
         * Looks up each column by its table name; a missing column gives -1. This method also
         * marks the accessor initialized and returns this so calls can be chained.
         */
        public Accessor update(Cursor cursor) {
            ncode = cursor.getColumnIndex("ncode");
            number = cursor.getColumnIndex("number");
            subtitle = cursor.getColumnIndex("subtitle");
            statusFlg = cursor.getColumnIndex("status_flg");
            registDate = cursor.getColumnIndex("regist_date");
            updateDate = cursor.getColumnIndex("update_date");
            chapter = cursor.getColumnIndex("chapter");

            initialized = true;

            return this;
        }

        /**
         * Counts as ready only after update has run and only when the ncode column was found.
         */
        private boolean isInitialized() {
            return initialized && 0 <= ncode;
        }
    }
}
