/*
 * Defines queued_ncode, which queues ncodes in autoincrement order with a flag that defaults to
 * '0'.
 */
package com.ralvevo.naroureader.database;

public class QueuedNcode {

	public static final String TABLE_NAME = "queued_ncode";

	public static final String _ID = "_id";

	public static final String NCODE = "ncode";

	public static final String FLG = "flg";

	/**
	 * "1" and "2" are the other defined flag values. No constraint stops one ncode from being
	 * queued more than once.
	 */
	public static final String FLG_NOT_FOUND_NORMAL = "1";

	public static final String FLG_NOT_FOUND_FORCE = "2";

	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					_ID + " integer primary key autoincrement," +
					NCODE + " text," +
					FLG + " text default '0'" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
