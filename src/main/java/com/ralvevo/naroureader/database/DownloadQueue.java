/*
 * Defines download_queue, where each row pairs an ncode and number with a url. No uniqueness
 * constraint is declared, so the same pair can be queued twice, and the autoincrement _id keeps
 * insertion order without reusing ids.
 */
package com.ralvevo.naroureader.database;

public class DownloadQueue {

	public static final String TABLE_NAME = "download_queue";

	public static final String _ID = "_id";

	public static final String NCODE = "ncode";

	public static final String NUMBER = "number";

	public static final String URL = "url";

	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					_ID + " integer primary key autoincrement," +
					NCODE + " text," +
					NUMBER + " integer," +
					URL + " text" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
