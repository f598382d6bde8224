/*
 * Holds one bookmark row, either a folder (isParent) or an entry under parentSeq, with its sort
 * priority, name, url and import flag. Instances come from a database cursor through
 * newInstanceWithThrow, which finds each column by name with SqlUtility.requireIndex. newInstance
 * wraps it and returns null instead of an IndexOutOfBoundsException. A sentinel "no bookmark"
 * instance has seq and parentSeq set to NO_BOOKMARK_SEQ and isParent set, and isNoBookmark checks
 * for that pair.
 */
package com.ralvevo.naroureader.beans;

import android.database.Cursor;

import com.ralvevo.naroureader.utils.SqlUtility;

import java.io.Serializable;

public class BookmarkBean implements Serializable, Cloneable {

    public static final long NEW_BOOKMARK_SEQ = -1;
    public static final long NO_BOOKMARK_SEQ = 0;

    public long seq;

    public long parentSeq;

    public boolean isParent;

    public int priority;

    public String name;

    public String url;

    public boolean isDirectImport;

    /**
     * Only seq, parentSeq and isParent are set here; name and url stay null and priority stays 0.
     */
    public static BookmarkBean noBookmark() {
        BookmarkBean bookmarkBean = new BookmarkBean();
        bookmarkBean.isParent = true;
        bookmarkBean.seq = NO_BOOKMARK_SEQ;
        bookmarkBean.parentSeq = NO_BOOKMARK_SEQ;
        return bookmarkBean;
    }

    public static BookmarkBean newInstance(Cursor cursor) {
        try {
            return newInstanceWithThrow(cursor);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public static BookmarkBean newInstanceWithThrow(Cursor cursor) {

        BookmarkBean bookmarkBean = new BookmarkBean();

        // Columns are found by name, so the order of columns in the query does not matter.
        bookmarkBean.seq = cursor.getLong(SqlUtility.requireIndex(cursor, "seq"));

        bookmarkBean.parentSeq = cursor.getLong(SqlUtility.requireIndex(cursor, "parent_seq"));

        // Only the exact text "1" gives true; "0", any other text or a null value gives false.
        bookmarkBean.isParent = "1".equals(cursor.getString(SqlUtility.requireIndex(cursor, "is_parent")));

        bookmarkBean.priority = cursor.getInt(SqlUtility.requireIndex(cursor, "priority"));

        bookmarkBean.name = cursor.getString(SqlUtility.requireIndex(cursor, "name"));

        bookmarkBean.url = cursor.getString(SqlUtility.requireIndex(cursor, "url"));

        // The di_flg column is read with the same "1" test as is_parent.
        bookmarkBean.isDirectImport = "1".equals(cursor.getString(SqlUtility.requireIndex(cursor, "di_flg")));

        return bookmarkBean;
    }

    /**
     * Both conditions are needed: a bean with seq 0 that is not a parent is not the sentinel.
     */
    public boolean isNoBookmark() {
        return isParent && (NO_BOOKMARK_SEQ == seq);
    }

    /**
     * The class implements Cloneable, so super.clone succeeds and returns a shallow copy. The
     * catch branch copies each field by hand, and any new field must be added there too.
     */
    public BookmarkBean clone() {
        BookmarkBean clone;
        try {
            clone = (BookmarkBean) super.clone();
        } catch (CloneNotSupportedException cnse) {
            clone = new BookmarkBean();
            clone.seq = seq;
            clone.parentSeq = parentSeq;
            clone.isParent = isParent;
            clone.priority = priority;
            clone.name = name;
            clone.url = url;
            clone.isDirectImport = isDirectImport;
        }
        return clone;
    }

    @Override
    public String toString() {
        return "BookmarkBean{" +
                "seq=" + seq +
                ", parentSeq=" + parentSeq +
                ", isParent=" + isParent +
                ", priority=" + priority +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", isDirectImport='" + isDirectImport + '\'' +
                '}';
    }
}
