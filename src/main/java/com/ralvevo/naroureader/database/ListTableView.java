/*
 * Creates and drops list_table_view, which adds list_table's rowid as _id ahead of every column.
 * The select names ListTable.TABLE_NAME explicitly, because an unqualified TABLE_NAME here means
 * the view itself.
 */
package com.ralvevo.naroureader.database;

public class ListTableView extends ListTable {

	public static final String TABLE_NAME = "list_table_view";

	public static final String ID = "_id";

	public static final String CREATE_TABLE = "create view " + TABLE_NAME + " as select rowid " + ID + ", * from " + ListTable.TABLE_NAME + ";";

	public static final String DROP_TABLE = "drop view " + TABLE_NAME + ";";
}
