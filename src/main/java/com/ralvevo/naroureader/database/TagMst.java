/*
 * Defines tag_mst, which holds named tags with a priority and parent_seq and is_parent columns.
 */
package com.ralvevo.naroureader.database;

public class TagMst {

	public static final String TABLE_NAME = "tag_mst";

	public static final String SEQ = "seq";

	public static final String PARENT_SEQ = "parent_seq";

	public static final String IS_PARENT = "is_parent";

	public static final String NAME = "name";

	public static final String PRIORITY = "priority";

	/**
	 * Omitted parent_seq and is_parent become 0 and '0'. Deleting a row removes the tag_table rows
	 * with the same seq.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					SEQ + " integer primary key autoincrement," +
					PARENT_SEQ + " integer default 0," +
					IS_PARENT + " Char(1) not null default '0'," +
					NAME + " Varchar(256)," +
					PRIORITY + " integer" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
