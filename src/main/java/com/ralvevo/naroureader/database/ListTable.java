/*
 * Names the columns of list_table and holds its create and drop SQL. The same constants are
 * inherited by ArchivedNovelTable and ListTableView, and Triggers refers to them. The table keeps
 * one row per ncode. Its keyword column is mirrored into list_fts by the triggers in Triggers.
 * Deleting a row cascades to tag, suggestion, detail and archive rows.
 */
package com.ralvevo.naroureader.database;

public class ListTable {

	public static final String TABLE_NAME = "list_table";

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

	/**
	 * New rows get '0' for del_flg and use_archive when the insert leaves them out.
	 * shiori_datetime likewise defaults to an empty string, not null.
	 */
	public static final String DEL_FLG = "del_flg";

	public static final String USE_ARCHIVE = "use_archive";

	public static final String UPDATE_DATETIME = "update_datetime";

	public static final String REVISION_UPDATE_DATETIME = "revision_update_datetime";

	public static final String BATCH_DATETIME = "batch_datetime";

	public static final String REGIST_DATETIME = "regist_datetime";

	/**
	 * ncode is a text primary key, so SQLite keeps a separate integer rowid. That rowid is what
	 * list_table_view exposes as _id and what list_fts uses as docid. The string ends with indexes
	 * on div and del_flg.
	 */
	public static String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					NCODE + " Char(16)," +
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
					USE_ARCHIVE + " Char(1) default '0'," +
					UPDATE_DATETIME + " Char(19)," +
					REVISION_UPDATE_DATETIME + " Char(19)," +
					BATCH_DATETIME + " Char(19)," +
					REGIST_DATETIME + " Char(19)," +
					"primary key(" + NCODE + ")" +
					");" +
					"create index list_div on " + TABLE_NAME + "(" + DIV + ");" +
					"create index list_del_flg on " + TABLE_NAME + "(" + DEL_FLG + ");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
