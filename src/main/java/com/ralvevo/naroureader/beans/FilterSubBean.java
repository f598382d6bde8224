/*
 * Holds one condition row attached to a filter: seq points to the owning filter, subSeq identifies
 * this row, and filterType, priority, condition text and subKey describe it. It can be built
 * empty, from a seq, filterType and condition string, or from a cursor row. All state is private
 * and goes through getters and setters.
 */
package com.ralvevo.naroureader.beans;

import android.database.Cursor;

import java.io.Serializable;

public class FilterSubBean implements Serializable, Cloneable {

    private long seq;
    private long subSeq;
    private int filterType;
    private int priority;
    private String condition;
    private String subKey;

    public FilterSubBean() {
    }

    /**
     * subSeq, priority and subKey are left at their defaults of 0, 0 and null.
     */
    public FilterSubBean(long seq, int filterType, String condition) {
        this.seq = seq;
        this.filterType = filterType;
        this.condition = condition;
    }

    /**
     * Columns are found with getColumnIndex, not SqlUtility.requireIndex, and no exception is
     * caught here, unlike FilterBean.newInstance. The setters only assign values, so the order of
     * these calls does not matter.
     */
    public FilterSubBean(Cursor cursor) {
        this.setSubSeq(cursor.getInt(cursor.getColumnIndex("sub_seq")));
        this.setSeq(cursor.getInt(cursor.getColumnIndex("seq")));
        this.setFilterType(cursor.getInt(cursor.getColumnIndex("filter_type")));
        this.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        this.setCondition(cursor.getString(cursor.getColumnIndex("condition")));
        this.setSubKey(cursor.getString(cursor.getColumnIndex("sub_key")));
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public long getSubSeq() {
        return subSeq;
    }

    public void setSubSeq(long subSeq) {
        this.subSeq = subSeq;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getSubKey() {
        return subKey;
    }

    public void setSubKey(String subKey) {
        this.subKey = subKey;
    }

    /**
     * Cloneable is implemented, so super.clone returns a shallow copy. The manual branch must copy
     * the same six fields.
     */
    public FilterSubBean clone() {
        FilterSubBean clone;
        try {
            clone = (FilterSubBean) super.clone();
        } catch (CloneNotSupportedException cnse) {
            clone = new FilterSubBean();
            clone.seq = seq;
            clone.subSeq = subSeq;
            clone.filterType = filterType;
            clone.priority = priority;
            clone.condition = condition;
            clone.subKey = subKey;
        }
        return clone;
    }
}
