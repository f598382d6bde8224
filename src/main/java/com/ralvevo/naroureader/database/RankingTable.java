/*
 * Defines the ranking table, where each row stores a rank and point for an ncode under a div and
 * r_type. With no uniqueness constraint, replacing a set of results requires the caller to delete
 * the old rows first.
 */
package com.ralvevo.naroureader.database;

public class RankingTable {

	public static final String TABLE_NAME = "ranking";

	public static final String ID = "_id";

	public static final String DIV = "div";

	public static final String R_TYPE = "r_type";

	public static final String RANK = "rank";

	public static final String NCODE = "ncode";

	public static final String POINT = "point";

	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					ID + " integer primary key autoincrement," +
					DIV + " text," +
					R_TYPE + " text," +
					RANK + " integer," +
					NCODE + " text," +
					POINT + " integer" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";


}
