/*
 * Holds one saved novel filter, either a parent group or a child list under parentSeq, with a list
 * name and three integer criteria for novel type, reading state and novel state. newInstance reads
 * a cursor row by column name and returns null if a column lookup throws
 * IndexOutOfBoundsException. A sentinel "no filter" instance has seq and parentSeq set to
 * NO_FILTER_SEQ and isParent true, and isNoFilter checks for it. Conditions stored per filter live
 * in FilterSubBean rows that share this bean's seq.
 */
package com.ralvevo.naroureader.beans;

import android.database.Cursor;

import com.ralvevo.naroureader.utils.SqlUtility;

import java.io.Serializable;

public class FilterBean implements Serializable, Cloneable {

    /**
     * Values for novelType, where 0 means no restriction on novel type.
     */
    public static final int FILTER_NOVEL_TYPE_ALL = 0;
    public static final int FILTER_NOVEL_TYPE_TANPEN = 1;
    public static final int FILTER_NOVEL_TYPE_RENSAI = 2;

    /**
     * Values for readingState, where 0 means all reading states.
     */
    public static final int FILTER_READING_STATE_ALL = 0;
    public static final int FILTER_READING_STATE_GOING_ON = 1;
    public static final int FILTER_READING_STATE_END = 2;

    /**
     * Values for novelState, where 0 means all novel states.
     */
    public static final int FILTER_NOVEL_STATE_ALL = 0;
    public static final int FILTER_NOVEL_STATE_GOING_ON = 1;
    public static final int FILTER_NOVEL_STATE_END = 2;

    /**
     * Seq 0 marks the sentinel from noFilter, and SEQ_NEW_ITEM (-1) is a separate value, so the
     * two never collide.
     */
    public static final long NO_FILTER_SEQ = 0;
    public static final long SEQ_NEW_ITEM = -1;

    public long seq;

    public long parentSeq;

    public boolean isParent;

    public int priority;

    public String listName;

    public int novelType;

    public int readingState;

    public int novelState;

    public FilterBean() {
    }

    /**
     * Only the identity fields are set; priority and the three criteria stay 0, which are the
     * *_ALL values, and listName stays null.
     */
    public FilterBean(long seq, long parentSeq, boolean isParent) {
        this.seq = seq;
        this.parentSeq = parentSeq;
        this.isParent = isParent;
    }

    public static FilterBean noFilter(){
        return new FilterBean(NO_FILTER_SEQ, NO_FILTER_SEQ, true);
    }

    /**
     * On success every field is filled from the row. On failure the partly built bean is thrown
     * away and null is returned, so callers must check for null.
     */
    public static FilterBean newInstance(Cursor cursor) {
        try {
            FilterBean filterBean = new FilterBean();

            // seq and parentSeq are read with getInt and widened to long.
            filterBean.setSeq(cursor.getInt(SqlUtility.requireIndex(cursor, "seq")));

            filterBean.parentSeq = cursor.getInt(SqlUtility.requireIndex(cursor, "parent_seq"));

            // Only the exact text "1" marks a parent; any other value, or a null value, gives
            // false.
            filterBean.isParent = "1".equals(cursor.getString(SqlUtility.requireIndex(cursor, "is_parent")));

            filterBean.setPriority(cursor.getInt(SqlUtility.requireIndex(cursor, "priority")));

            filterBean.setListName(cursor.getString(SqlUtility.requireIndex(cursor, "list_name")));

            filterBean.setNovelState(cursor.getInt(SqlUtility.requireIndex(cursor, "novel_state")));

            filterBean.setNovelType(cursor.getInt(SqlUtility.requireIndex(cursor, "novel_type")));

            filterBean.setReadingState(cursor.getInt(SqlUtility.requireIndex(cursor, "reading_state")));
            return filterBean;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public int getNovelType() {
        return novelType;
    }

    public void setNovelType(int novelType) {
        this.novelType = novelType;
    }

    public int getReadingState() {
        return readingState;
    }

    public void setReadingState(int readingState) {
        this.readingState = readingState;
    }

    public int getNovelState() {
        return novelState;
    }

    public void setNovelState(int novelState) {
        this.novelState = novelState;
    }

    /**
     * A child filter with seq 0 does not count, because isParent must also be true.
     */
    public boolean isNoFilter() {
        return isParent && (NO_FILTER_SEQ == seq);
    }

    /**
     * The class implements Cloneable, so super.clone gives a shallow copy. The manual copy in the
     * catch branch must list every field, including any added later.
     */
    public FilterBean clone() {
        FilterBean clone;
        try {
            clone = (FilterBean) super.clone();
        } catch (CloneNotSupportedException cnse) {
            clone = new FilterBean();
            clone.seq = seq;
            clone.parentSeq = parentSeq;
            clone.isParent = isParent;
            clone.priority = priority;
            clone.listName = listName;
            clone.novelType = novelType;
            clone.readingState = readingState;
            clone.novelState = novelState;
        }
        return clone;
    }

    @Override
    public String toString() {
        return "FilterBean{" +
                "seq=" + seq +
                ", parentSeq=" + parentSeq +
                ", isParent=" + isParent +
                ", priority=" + priority +
                ", listName='" + listName + '\'' +
                ", novelType=" + novelType +
                ", readingState=" + readingState +
                ", novelState=" + novelState +
                '}';
    }
}
