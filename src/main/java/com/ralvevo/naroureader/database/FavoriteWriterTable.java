/*
 * Defines favorite_writer, which stores a writer name and note per user_id and div, with
 * timestamps.
 */
package com.ralvevo.naroureader.database;

public class FavoriteWriterTable {

	public static final String TABLE_NAME = "favorite_writer";

	public static final String ID = "_id";
	public static final String USER_ID = "user_id";
	public static final String WRITER = "writer";
	public static final String DIV = "div";
	public static final String NOTE = "note";
	public static final String REGISTERED_AT = "registered_at";
	public static final String UPDATED_AT = "updated_at";

	/**
	 * Only one row may exist per user_id and div pair; a second insert for the same pair fails
	 * unless a conflict clause replaces or ignores it.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					ID + " integer primary key autoincrement," +
					USER_ID + " text," +
					WRITER + " text," +
					DIV + " text," +
					NOTE + " text," +
					REGISTERED_AT + " text," +
					UPDATED_AT + " text," +
					"unique(" + USER_ID + ", " + DIV + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";

}
