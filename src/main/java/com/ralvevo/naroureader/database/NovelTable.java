/*
 * Defines novel_table, which stores a chapter, subtitle, status and two dates for each number of
 * an ncode.
 */
package com.ralvevo.naroureader.database;

public class NovelTable {

	public static final String TABLE_NAME = "novel_table";

	public static final String NCODE = "ncode";

	public static final String NUMBER = "number";

	public static final String CHAPTER = "chapter";

	public static final String SUBTITLE = "subtitle";

	public static final String STATUS_FLG = "status_flg";

	public static final String REGIST_DATE = "regist_date";

	public static final String UPDATE_DATE = "update_date";

	/**
	 * The primary key is ncode plus number, so inserting the same number twice for one ncode
	 * fails. Deleting the matching archived_novel_table row clears these rows through a trigger.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					NCODE + " Char(16)," +
					NUMBER + " integer," +
					CHAPTER + " integer," +
					SUBTITLE + " Varchar(64)," +
					STATUS_FLG + " Char(1)," +
					REGIST_DATE + " Char(10)," +
					UPDATE_DATE + " Char(10)," +
					"primary key(" + NCODE + "," + NUMBER + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
