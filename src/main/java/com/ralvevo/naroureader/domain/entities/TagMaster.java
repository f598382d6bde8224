/*
 * Tag of a favorite novel in a parent and child scheme, read from a database row or created in
 * code. Rows go through newInstanceWithThrow, which looks up each column by name; newInstance
 * wraps it and turns index errors into null. A tag built in code gets seq SEQ_NEW_ITEM unless a
 * seq is given, and its name stays null and its priority 0 until they are set.
 */
package com.ralvevo.naroureader.domain.entities;

import android.database.Cursor;

import com.ralvevo.naroureader.utils.SqlUtility;

import java.io.Serializable;

/**
 * お気に入り小説のタグ情報
 */
public class TagMaster implements Cloneable, Serializable {
    // 新規タグの通し番号
    final public static long SEQ_NEW_ITEM = -1;
    /**
     * Holds 0, which is the same seq value that noTag uses.
     */
    final public static long TAG_ALL = 0;

    /**
     * Cursorの現在行から合成
     */
    public static TagMaster newInstance(final Cursor cursor) {
        // Only IndexOutOfBoundsException is caught, such as one from a cursor that is not on a
        // row. Any other exception still propagates.
        try {
            return newInstanceWithThrow(cursor);
        } catch(IndexOutOfBoundsException e) {
            // fall-through
        }
        return null;
    }

    public static TagMaster newInstanceWithThrow(final Cursor cursor) {
        final TagMaster tag = new TagMaster();
        tag.seq = cursor.getLong(SqlUtility.requireIndex(cursor, "seq"));
        tag.parentSeq = cursor.getLong(SqlUtility.requireIndex(cursor, "parent_seq"));
        // Only the exact string "1" makes a parent. Null, "0" or any other text gives a child.
        tag.isParent = "1".equals(cursor.getString(SqlUtility.requireIndex(cursor, "is_parent")));
        tag.name = cursor.getString(SqlUtility.requireIndex(cursor, "name"));
        tag.priority = cursor.getInt(SqlUtility.requireIndex(cursor, "priority"));
        return tag;
    }

    public long         seq;            // タグの通し番号
    public long         parentSeq;      // 所属する親
    public boolean      isParent;       // 親か子か
    public String       name;           // タグ名
    public int          priority;       // 表示順

    private TagMaster() {}

    /**
     * コンストラクタ
     * @param parentSeq     所属親のタグID
     * @param isParent      親子の別
     */
    public TagMaster(final long parentSeq, final boolean isParent) {
        this(SEQ_NEW_ITEM, parentSeq, isParent);
    }

    public static TagMaster noTag() {
        return new TagMaster(0, 0, true);
    }

    /**
     * Matches any parent tag with seq 0, whatever its parentSeq, so noTag() returns true here.
     */
    public boolean isNoTag() {
        return this.isParent && 0 == this.seq;
    }

    /**
     * コンストラクタ
     * @param seq           タグID
     * @param parentSeq     所属親のタグID
     * @param isParent      親子の別
     */
    public TagMaster(final long seq, final long parentSeq, final boolean isParent) {
        this.seq = seq;
        this.parentSeq = parentSeq;
        this.isParent = isParent;
    }

    public String toString() {
        return "TagMaster seq="+ this.seq +
                ",parentSeq="+ this.parentSeq +
                ",isParent="+ this.isParent +
                ",name="+ this.name +
                ",priority="+ this.priority;
    }

    /**
     * The class implements Cloneable, so super.clone returns a field copy. The catch branch copies
     * the same five fields by hand.
     */
    @Override
    public TagMaster clone() {
        try {
            return (TagMaster)super.clone();
        } catch (CloneNotSupportedException e) {
            final TagMaster clone = new TagMaster();
            clone.seq = this.seq;
            clone.parentSeq = this.parentSeq;
            clone.isParent = this.isParent;
            clone.name = this.name;
            clone.priority = this.priority;
            return clone;
        }
    }
}
