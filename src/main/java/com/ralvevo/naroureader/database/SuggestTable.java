/*
 * Defines the suggestions table, keyed by ncode and src, so one ncode is stored at most once per
 * src. Deleting the list_table row whose ncode equals src removes all of that row's suggestions.
 */
package com.ralvevo.naroureader.database;

public class SuggestTable {

	public static final String TABLE_NAME = "suggestions";

	public static final String NCODE = "ncode";

	public static final String SRC = "src";

	public static final String DIV = "div";

	public static final String REGIST_DATETIME = "regist_datetime";

	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					NCODE + " Char(16)," +
					SRC + " Char(16)," +
					DIV + " Char(1)," +
					REGIST_DATETIME + " Char(19)," +
					"primary key(" + NCODE + "," + SRC + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
