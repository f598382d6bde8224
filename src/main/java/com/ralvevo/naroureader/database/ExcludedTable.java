/*
 * Defines the excluded table, which holds typed condition strings with a div, aux, note and
 * registration and update timestamps.
 */
package com.ralvevo.naroureader.database;

public class ExcludedTable {

	public static final String TABLE_NAME = "excluded";

	public static final String ID = "_id";
	public static final String EXCLUDED_TYPE = "excluded_type";
	public static final String CONDITION = "condition";
	public static final String DIV = "div";
	/**
	 * These are the two text values defined for the div column: "0" and "1".
	 */
	public static final String DIV_NOVEL = "0";
	public static final String DIV_NOVEL18 = "1";
	public static final String AUX = "aux";
	public static final String NOTE = "note";
	public static final String REGISTERED_AT = "registered_at";
	public static final String UPDATED_AT = "updated_at";

	/**
	 * The unique constraint rejects a second row with the same type, condition and div. SQLite
	 * treats nulls as distinct, though, so rows with a null in any of these three columns never
	 * clash.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					ID + " integer primary key autoincrement," +
					EXCLUDED_TYPE + " integer," +
					CONDITION + " text," +
					DIV + " text," +
					AUX + " text," +
					NOTE + " text," +
					REGISTERED_AT + " text," +
					UPDATED_AT + " text," +
					"unique(" + EXCLUDED_TYPE + ", " + CONDITION + ", " + DIV + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";

}
