/*
 * Defines novel_detail_table, which holds a label and flag per ncode, integer div and integer
 * code.
 */
package com.ralvevo.naroureader.database;

public class NovelDetailTable {

	public static final String TABLE_NAME = "novel_detail_table";

	public static final String NCODE = "ncode";

	public static final String DIV = "div";

	/**
	 * The three int constants are values for the div column. The primary key is ncode, div and
	 * code, so each ncode can have many entries per div, as long as their codes differ.
	 */
	public static final int DIV_CHAPTER_TITLE = 1;

	public static final int DIV_NOTE = 2;

	public static final int DIV_SUGGESTION_UPDATED_AT = 3;

	public static final String CODE = "code";

	public static final String LABEL = "label";

	public static final String FLG = "flg";

	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					NCODE + " Char(16)," +
					DIV + " integer," +
					CODE + " integer," +
					LABEL + " text," +
					FLG + " Char(1)," +
					"primary key(" + NCODE + "," + DIV + "," + CODE + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
