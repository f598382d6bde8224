/*
 * Holds the SQL that creates and drops archived_novel_table, whose columns repeat list_table's
 * column for column, with ncode as the primary key but without list_table's indexes. The
 * column-name constants are inherited from ListTable. The three fields declared here hide
 * ListTable's fields of the same names, so ArchivedNovelTable.TABLE_NAME and ListTable.TABLE_NAME
 * name different tables.
 */
package com.ralvevo.naroureader.database;

public class ArchivedNovelTable extends ListTable {

	public static final String TABLE_NAME = "archived_novel_table";

	/**
	 * SQLite does not enforce the Char and Varchar lengths; they only give these columns text
	 * affinity.
	 */
	public static String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					NCODE + " Char(16)," +
					DCODE + " Char(16)," +
					TITLE + " Varchar(256)," +
					USER_ID + " Char(16)," +
					WRITER + " Varchar(256)," +
					DIV + " Char(1)," +
					ALL_NO + " integer," +
					NOW_NO + " integer," +
					SCROLL_POSITION + " integer," +
					SCROLL_INDEX + " integer," +
					SHIORI_DATETIME + " Char(19) default ''," +
					CACHE_MODE + " Char(1)," +
					CACHE_SIZE + " integer," +
					CACHE_PRELOAD + " integer," +
					NOVEL_TYPE + " Char(1)," +
					END_FLG + " Char(1)," +
					STATUS_FLG + " Char(1)," +
					LOCK_FLG + " Char(1)," +
					GENRE + " integer," +
					STORY + " text," +
					STORY_UPDATE_FLG + " Char(1)," +
					KEYWORD + " text," +
					KEYWORD_UPDATE_FLG + " Char(1)," +
					DEL_FLG + " Char(1) default '0'," +
					USE_ARCHIVE + " Char(1) default '0'," +
					UPDATE_DATETIME + " Char(19)," +
					REVISION_UPDATE_DATETIME + " Char(19)," +
					BATCH_DATETIME + " Char(19)," +
					REGIST_DATETIME + " Char(19)," +
					"primary key(" + NCODE + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
