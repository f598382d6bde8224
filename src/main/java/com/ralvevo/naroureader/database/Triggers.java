/*
 * Holds SQL for SQLite triggers that clear dependent rows when rows are deleted from list_table,
 * tag_mst, filter_table or archived_novel_table. Another pair of triggers keeps list_fts in step
 * with list_table inserts and deletes. Each trigger name is its table name plus a suffix, and the
 * drop strings use "if exists" so they also succeed when the trigger is absent. A trigger declared
 * without BEFORE or AFTER runs before the delete, because SQLite assumes BEFORE.
 */
package com.ralvevo.naroureader.database;

public class Triggers {

	/**
	 * This targets the name list_table_trigger, which LIST_TABLE_TRIGGER creates.
	 */
	public static final String LIST_TABLE_TRIGGER_DROP = "drop trigger if exists " + ListTable.TABLE_NAME + "_trigger;";

	/**
	 * Deleting the list_table row with ncode 'x' removes tag_table and novel_detail_table rows for
	 * 'x', suggestions whose src is 'x', and the archived row for 'x'. If
	 * ARCHIVED_NOVEL_TABLE_TRIGGER is installed, that last delete fires it in turn and clears
	 * novel_table rows for 'x'.
	 */
	public static final String LIST_TABLE_TRIGGER =
			"create trigger " + ListTable.TABLE_NAME + "_trigger " +
					"delete on " + ListTable.TABLE_NAME + " " +
					"begin " +
					"delete from " + TagTable.TABLE_NAME + " where " + TagTable.NCODE + " = old." + ListTable.NCODE + "; " +
					"delete from " + SuggestTable.TABLE_NAME + " where " + SuggestTable.SRC + " = old." + ListTable.NCODE + "; " +
					"delete from " + NovelDetailTable.TABLE_NAME + " where " + NovelDetailTable.NCODE + " = old." + ListTable.NCODE + "; " +
					"delete from " + ArchivedNovelTable.TABLE_NAME + " where " + ArchivedNovelTable.NCODE + " = old." + ListTable.NCODE + "; " +
					"end;";

	public static final String TAG_MST_TRIGGER =
			"create trigger " + TagMst.TABLE_NAME + "_trigger " +
					"delete on " + TagMst.TABLE_NAME + " " +
					"begin " +
					"delete from " + TagTable.TABLE_NAME + " where " + TagTable.SEQ + " = old." + TagMst.SEQ + "; " +
					"end;";

	public static final String FILTER_TABLE_TRIGGER =
			"create trigger " + FilterTable.TABLE_NAME + "_trigger " +
					"delete on " + FilterTable.TABLE_NAME + " " +
					"begin " +
					"delete from " + FilterSubTable.TABLE_NAME + " where " + FilterSubTable.SEQ + " = old." + FilterTable.SEQ + "; " +
					"end;";

	public static final String ARCHIVED_NOVEL_TABLE_TRIGGER =
			"create trigger " + ArchivedNovelTable.TABLE_NAME + "_trigger " +
					"delete on " + ArchivedNovelTable.TABLE_NAME + " " +
					"begin " +
					"delete from " + NovelTable.TABLE_NAME + " where " + NovelTable.NCODE + " = old." + ArchivedNovelTable.NCODE + "; " +
					"end;";

	public static final String LIST_TABLE_TRIGGER_AI_DROP = "drop trigger if exists " + ListTable.TABLE_NAME + "_ai;";

	/**
	 * Copies each new row's keyword into list_fts with docid set to the row's rowid. This makes a
	 * full-text match's docid equal to the _id of list_table_view.
	 */
	public static final String LIST_TABLE_TRIGGER_AI =
			"create trigger " + ListTable.TABLE_NAME + "_ai " +
					"after insert on " + ListTable.TABLE_NAME + " " +
					"begin " +
					"insert into " + ListFts.TABLE_NAME + "(" + ListFts.DOCID + ", " + ListFts.KEYWORD + ") " +
					"values(new.rowid, new." + ListTable.KEYWORD + "); " +
					"end;";

	public static final String LIST_TABLE_TRIGGER_BD_DROP = "drop trigger if exists " + ListTable.TABLE_NAME + "_bd;";

	/**
	 * Removes the list_fts row whose docid is the deleted row's rowid, so a deleted list_table row
	 * stops matching full-text searches.
	 */
	public static final String LIST_TABLE_TRIGGER_BD =
			"create trigger " + ListTable.TABLE_NAME + "_bd " +
					"before delete on " + ListTable.TABLE_NAME + " " +
					"begin " +
					"delete from " + ListFts.TABLE_NAME + " where " + ListFts.DOCID + " = old.rowid; " +
					"end;";
}
