/*
 * Defines tag_table, which links a tag seq to an ncode with a favorite flag.
 */
package com.ralvevo.naroureader.database;

public class TagTable {

	public static final String TABLE_NAME = "tag_table";

	public static final String SEQ = "seq";

	public static final String NCODE = "ncode";

	public static final String FAVORITE_FLG = "favorite_flg";

	/**
	 * The primary key begins with seq, so the extra tag_ncode index serves lookups and deletes by
	 * ncode alone.
	 */
	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					SEQ + " integer," +
					NCODE + " Char(16)," +
					FAVORITE_FLG + " Char(1)," +
					"primary key(" + SEQ + "," + NCODE + ")" +
					");" +
					"create index tag_ncode on " + TABLE_NAME + "(" + NCODE + ");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
