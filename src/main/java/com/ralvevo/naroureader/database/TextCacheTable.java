/*
 * Defines text_cache_table, which stores a blob per ncode and number. The four-part primary key
 * also includes session_id and updated_at, so the same ncode and number can hold several rows as
 * long as the session or timestamp differs.
 */
package com.ralvevo.naroureader.database;

public class TextCacheTable {

	public static final String TABLE_NAME = "text_cache_table";

	public static final String SESSION_ID = "session_id";

	public static final String UPDATED_AT = "updated_at";

	public static final String NCODE = "ncode";

	public static final String NUMBER = "number";

	public static final String DATA = "data";

	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					SESSION_ID + " integer," +
					UPDATED_AT + " text," +
					NCODE + " text," +
					NUMBER + " integer," +
					DATA + " blob," +
					"primary key(" + SESSION_ID + "," + UPDATED_AT + "," + NCODE + "," + NUMBER + ")" +
					");";

}
