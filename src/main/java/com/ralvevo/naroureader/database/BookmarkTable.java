/*
 * Defines the bookmark_table schema: an autoincrement seq key plus parent_seq, is_parent,
 * priority, name, url and di_flg columns.
 */
package com.ralvevo.naroureader.database;

public class BookmarkTable {

	public static final String TABLE_NAME = "bookmark_table";

	public static final String SEQ = "seq";

	public static final String PARENT_SEQ = "parent_seq";

	public static final String IS_PARENT = "is_parent";

	public static final String PRIORITY = "priority";

	public static final String NAME = "name";

	public static final String URL = "url";

	public static final String DI_FLG = "di_flg";

	/**
	 * An insert that omits parent_seq stores 0, and one that omits is_parent stores '0'; is_parent
	 * is not null, so inserting an explicit null fails.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					SEQ + " integer primary key autoincrement," +
					PARENT_SEQ + " integer default 0," +
					IS_PARENT + " Char(1) not null default '0'," +
					PRIORITY + " integer," +
					NAME + " Varchar(256)," +
					URL + " text," +
					DI_FLG + " Char(1)" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
