/*
 * Builds the schema for a family of cache tables that share one column set, so one method serves
 * five table names. Two names are ordinary tables and three sit in SQLite's temp schema. The
 * column list matches list_table's except that use_archive is absent and point is added. The class
 * does not extend ListTable, so it declares its own column constants.
 */
package com.ralvevo.naroureader.database;

public class CacheListTable {

	public static final String WATCH_TABLE_NAME = "cache_watch_table";

	public static final String RANKING_TABLE_NAME = "cache_ranking_table";

	/**
	 * The temp. prefix places these tables in SQLite's temporary schema, which is private to one
	 * connection and is discarded when that connection closes.
	 */
	public static final String SEARCH_TABLE_NAME = "temp.cache_search_table";

	public static final String INSTANT_SEARCH_TABLE_NAME = "temp.cache_instant_search_table";

	public static final String IMPORT_TABLE_NAME = "temp.cache_import_table";


	/**
	 * Each column constant here has the same string value as its ListTable counterpart, so a
	 * cursor over either kind of table can be read with the same names.
	 */
	public static final String NCODE = "ncode";

	public static final String DCODE = "dcode";

	public static final String TITLE = "title";

	public static final String USER_ID = "user_id";

	public static final String WRITER = "writer";

	public static final String DIV = "div";

	public static final String ALL_NO = "all_no";

	public static final String NOW_NO = "now_no";

	public static final String SCROLL_POSITION = "scroll_position";

	public static final String SCROLL_INDEX = "scroll_index";

	public static final String SHIORI_DATETIME = "shiori_datetime";

	public static final String CACHE_MODE = "cache_mode";

	public static final String CACHE_SIZE = "cache_size";

	public static final String CACHE_PRELOAD = "cache_preload";

	public static final String NOVEL_TYPE = "novel_type";

	public static final String END_FLG = "end_flg";

	public static final String STATUS_FLG = "status_flg";

	public static final String LOCK_FLG = "lock_flg";

	public static final String GENRE = "genre";

	public static final String STORY = "story";

	public static final String STORY_UPDATE_FLG = "story_update_flg";

	public static final String KEYWORD = "keyword";

	public static final String KEYWORD_UPDATE_FLG = "keyword_update_flg";

	public static final String DEL_FLG = "del_flg";

	public static final String UPDATE_DATETIME = "update_datetime";

	public static final String REVISION_UPDATE_DATETIME = "revision_update_datetime";

	public static final String BATCH_DATETIME = "batch_datetime";

	public static final String REGIST_DATETIME = "regist_datetime";

	public static final String POINT = "point";


	/**
	 * Returns DDL for whatever name is passed in, including a schema prefix. For example,
	 * createTable(SEARCH_TABLE_NAME) yields "create table if not exists
	 * temp.cache_search_table(ncode Char(16) primary key, ...". Because of "if not exists",
	 * calling it again for an existing table is a no-op rather than an error.
	 */
	public static String createTable(String tableName) {
		return "create table if not exists " + tableName + "(" +
				NCODE + " Char(16) primary key," +
				DCODE + " Char(16)," +
				TITLE + " Varchar(256)," +
				USER_ID + " Char(16)," +
				WRITER + " Varchar(256)," +
				DIV + " Char(1)," +
				ALL_NO + " integer," +
				NOW_NO + " integer," +
				SCROLL_POSITION + " integer," +
				SCROLL_INDEX + " integer," +
				SHIORI_DATETIME + " Char(19) default ''," +
				CACHE_MODE + " Char(1)," +
				CACHE_SIZE + " integer," +
				CACHE_PRELOAD + " integer," +
				NOVEL_TYPE + " Char(1)," +
				END_FLG + " Char(1)," +
				STATUS_FLG + " Char(1)," +
				LOCK_FLG + " Char(1)," +
				GENRE + " integer," +
				STORY + " text," +
				STORY_UPDATE_FLG + " Char(1)," +
				KEYWORD + " text," +
				KEYWORD_UPDATE_FLG + " Char(1)," +
				DEL_FLG + " Char(1) default '0'," +
				UPDATE_DATETIME + " Char(19)," +
				REVISION_UPDATE_DATETIME + " Char(19)," +
				BATCH_DATETIME + " Char(19)," +
				REGIST_DATETIME + " Char(19)," +
				POINT + " integer" +
				");";
	}
}
