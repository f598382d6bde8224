/*
 * Defines kv_table, a string-keyed store of text values with an update timestamp per row. The KEY_
 * constants are values for column k, not column names, so each one identifies a single row.
 */
package com.ralvevo.naroureader.database;

public class KeyValueTable {

	public static final String TABLE_NAME = "kv_table";

	/**
	 * k is the primary key, so writing an existing key needs an update or a replace; a plain
	 * insert fails.
	 */
	public static final String K = "k";

	public static final String V = "v";

	public static final String UPDATE_DATETIME = "update_datetime";

	//前回のフィルタ作成対象
	public static final String KEY_LAST_FILTER_NOVEL = "last_filter_novel";

	public static final String KEY_LAST_FILTER_WRITER = "last_filter_writer";

	public static final String KEY_LAST_FILTER_BY_WRITER = "last_filter_by_writer";

	public static final String KEY_WATCH_LIST_UPDATED_AT = "watch_list_updated_at";

	public static final String KEY_NEW_POST_CHECKED_AT = "new_post_checked_at";

	public static final String KEY_TAG_FAVORITE = "tag_favorite";

	public static final String KEY_TAG_CURRENT = "tag_current";

	public static final String KEY_WATCH_LIST_CACHE_NEED_TO_MOVE = "watch_list_cache_need_to_move";

	/**
	 * There are eight ranking keys, one for each combination of the letters D, W, M and Q with
	 * rank or novel.
	 */
	public static final String KEY_RANKING_D_RANK_CACHED_AT = "ranking_d_rank_cached_at";

	public static final String KEY_RANKING_W_RANK_CACHED_AT = "ranking_w_rank_cached_at";

	public static final String KEY_RANKING_M_RANK_CACHED_AT = "ranking_m_rank_cached_at";

	public static final String KEY_RANKING_Q_RANK_CACHED_AT = "ranking_q_rank_cached_at";

	public static final String KEY_RANKING_D_NOVEL_CACHED_AT = "ranking_d_novel_cached_at";

	public static final String KEY_RANKING_W_NOVEL_CACHED_AT = "ranking_w_novel_cached_at";

	public static final String KEY_RANKING_M_NOVEL_CACHED_AT = "ranking_m_novel_cached_at";

	public static final String KEY_RANKING_Q_NOVEL_CACHED_AT = "ranking_q_novel_cached_at";


	public static final String CREATE_TABLE =
			"create table " + TABLE_NAME + "(" +
					K + " text," +
					V + " text," +
					UPDATE_DATETIME + " Char(19)," +
					"primary key(" + K + ")" +
					");";

	public static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";
}
