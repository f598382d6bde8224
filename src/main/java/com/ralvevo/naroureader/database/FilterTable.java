/*
 * Defines filter_table: an autoincrement seq key, parent_seq and is_parent columns, a list name, a
 * priority, and three one-character selectors.
 */
package com.ralvevo.naroureader.database;

public class FilterTable {

	public static final String TABLE_NAME = "filter_table";

	public static final String SEQ = "seq";

	public static final String PARENT_SEQ = "parent_seq";

	public static final String IS_PARENT = "is_parent";

	public static final String LIST_NAME = "list_name";

	public static final String PRIORITY = "priority";

	public static final String NOVEL_TYPE = "novel_type";

	public static final String READING_STATE = "reading_state";

	public static final String NOVEL_STATE = "novel_state";

	/**
	 * An omitted parent_seq becomes 0 and an omitted is_parent becomes '0'; is_parent is not null.
	 * Deleting a row here clears matching filter_sub_table rows through
	 * Triggers.FILTER_TABLE_TRIGGER.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					SEQ + " integer primary key autoincrement," +
					PARENT_SEQ + " integer default 0," +
					IS_PARENT + " Char(1) not null default '0'," +
					LIST_NAME + " Varchar(256)," +
					PRIORITY + " integer," +
					NOVEL_TYPE + " Char(1)," +
					READING_STATE + " Char(1)," +
					NOVEL_STATE + " Char(1)" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
