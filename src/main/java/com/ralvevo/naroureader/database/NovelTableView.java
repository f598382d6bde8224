/*
 * Defines novel_table_view, which joins novel_table to list_table on ncode. It exposes the novel
 * row's rowid as _id, all novel_table columns, and the list row's rowid as parent_id. Because of
 * the inner join, novel rows with no list_table row are left out.
 */
package com.ralvevo.naroureader.database;

public class NovelTableView extends NovelTable {

	public static final String TABLE_NAME = "novel_table_view";

	public static final String ID = "_id";

	public static final String PARENT_ID = "parent_id";

	public static final String CREATE_TABLE = "create view " + TABLE_NAME + " as select n.rowid " + ID + ", n.*, l.rowid " + PARENT_ID + " from " + NovelTable.TABLE_NAME + " n inner join " + ListTable.TABLE_NAME + " l on n." + NCODE + " = l." + ListTable.NCODE + ";";

	public static final String DROP_TABLE = "drop view " + TABLE_NAME + ";";
}
