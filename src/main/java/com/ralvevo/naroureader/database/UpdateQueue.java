/*
 * Defines update_queue, which holds work items as blobs with mode, priority, cost, whole and done
 * flags, and an item version.
 */
package com.ralvevo.naroureader.database;

public class UpdateQueue {

	public static final String TABLE_NAME = "update_queue";

	public static final String _ID = "_id";

	/**
	 * The Java name WORK_MODE differs from the column name "mode", so SQL built from these
	 * constants must use the constant rather than its name.
	 */
	public static final String WORK_MODE = "mode";

	public static final String ITEM = "item";

	public static final String PRIORITY = "priority";

	public static final String COST = "cost";

	public static final String WHOLE_FLG = "whole_flg";

	public static final String DONE_FLG = "done_flg";

	public static final String ITEM_VER = "item_ver";

	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					_ID + " integer primary key autoincrement," +
					WORK_MODE + " text," +
					ITEM + " blob," +
					PRIORITY + " integer," +
					COST + " integer," +
					WHOLE_FLG + " text," +
					DONE_FLG + " text," +
					ITEM_VER + " integer" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
