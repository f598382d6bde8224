/*
 * Defines the watch table, which records an ncode, user_id, div, notified flag and first_up_at
 * text per row.
 */
package com.ralvevo.naroureader.database;

public class WatchTable {

	public static final String TABLE_NAME = "watch";

	public static final String ID = "_id";
	public static final String NCODE = "ncode";
	public static final String USER_ID = "user_id";
	public static final String DIV = "div";
	public static final String NOTIFIED_FLG = "notified_flg";
	public static final String FIRST_UP_AT = "first_up_at";

	/**
	 * Only one row may exist per ncode and div; a null in either column escapes the uniqueness
	 * check.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					ID + " integer primary key autoincrement," +
					NCODE + " text," +
					USER_ID + " text," +
					DIV + " text," +
					NOTIFIED_FLG + " text," +
					FIRST_UP_AT + " text," +
					"unique(" + NCODE + ", " + DIV + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
