/*
 * Defines filter_sub_table, whose rows carry a type, priority, condition and sub_key and point at
 * a filter_table row through seq.
 */
package com.ralvevo.naroureader.database;

public class FilterSubTable {

	public static final String TABLE_NAME = "filter_sub_table";

	public static final String SUB_SEQ = "sub_seq";

	public static final String SEQ = "seq";

	public static final String FILTER_TYPE = "filter_type";

	public static final String PRIORITY = "priority";

	public static final String CONDITION = "condition";

	public static final String SUB_KEY = "sub_key";

	/**
	 * The index on seq serves lookups by parent and the trigger that deletes sub rows by seq when
	 * a filter_table row is removed.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					SUB_SEQ + " integer primary key autoincrement," +
					SEQ + " integer," +
					FILTER_TYPE + " integer," +
					PRIORITY + " integer," +
					CONDITION + " varchar(256)," +
					SUB_KEY + " varchar(16)" +
					");" +
					"create index parent_filter_seq on " + TABLE_NAME + "(" + SEQ + ");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
