/*
 * Defines the list_fts FTS4 virtual table with one keyword column. docid is FTS4's implicit
 * integer row key, not a declared column, and Triggers sets it to list_table's rowid.
 */
package com.ralvevo.naroureader.database;

public class ListFts {

	public static final String TABLE_NAME = "list_fts";

	public static final String DOCID = "docid";
	public static final String KEYWORD = "keyword";
	public static final String CREATE_TABLE =
			"create virtual table " + TABLE_NAME + " using fts4(" +
					KEYWORD +
					");";

	public static final String DROP_TABLE = "drop table if exists " + TABLE_NAME + ";";
}
