/*
 * Reads and writes the novel list through SqlProvider content URIs: single-novel lookups, counts,
 * cursors and loaders for list screens, and updates, inserts and deletes. Each method fills a
 * pooled SqlArgs object from obtain() with columns, a selection, positional selection arguments,
 * an order and a URI, then hands it to DataSourceUtil to run. The list loaders share
 * getNovelsArgs, which turns a FilterManager's filters, a tag set, a search key and a sort order
 * into one WHERE clause whose "?" placeholders must line up, in order, with the values pushed onto
 * selectionArgs. The two writer-grouped loaders wrap that base query in a WITH clause. Some writes
 * use a "without notify" URI and send a single change notification afterwards.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.beans.FilterSubBean;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.filters.FilterDateRangeManager;
import com.ralvevo.naroureader.filters.FilterType;
import com.ralvevo.naroureader.filters.GroupedFilterSub;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.FilterManager;
import com.ralvevo.naroureader.utils.NarouApiManager;
import com.ralvevo.naroureader.utils.SqlUtility;
import com.ralvevo.naroureader.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private implementation of NovelDataSource; callers reach it through the interface.
 */
class NovelDataSourceImpl implements NovelDataSource {
    /**
     * Looks up one novel by ncode in list_table_view. ListBean.newInstance reads the cursor inside
     * try-with-resources, so the cursor is closed before the bean is returned.
     */
    @Override
    public ListBean get(String ncode) {
        try (Cursor cursor = DataSourceUtil.query(getNovelArgs(ncode))) {
            return ListBean.newInstance(cursor);
        }
    }

    /**
     * Same lookup keyed by the row's _id. Unlike the ncode overload, the URI built by
     * getNovelArgs(long) carries no ncode.
     */
    @Override
    public ListBean get(long novelId) {
        try (Cursor cursor = DataSourceUtil.query(getNovelArgs(novelId))) {
            return ListBean.newInstance(cursor);
        }
    }

    @Override
    public ListBean getArchive(String ncode) {
        // Reuses the "ncode = ? " selection and its bound ncode from getNovelArgs; only the target
        // changes.
        SqlArgs.Select args = getNovelArgs(ncode);
        // Swapping the URI points the same filter at archived_novel_table instead of
        // list_table_view.
        args.uri = SqlProvider.Contract.List.toUri("archived_novel_table", ncode);
        try (Cursor cursor = DataSourceUtil.query(args)) {
            return ListBean.newInstance(cursor);
        }
    }

    /**
     * Returns an open cursor. The caller owns it and must close it, unlike get(), which closes its
     * own cursor.
     */
    @Override
    public Cursor getCursor(String ncode) {
        return DataSourceUtil.query(getNovelArgs(ncode));
    }

    @Override
    public Cursor getCursor(long novelId) {
        return DataSourceUtil.query(getNovelArgs(novelId));
    }

    /**
     * Selects every column (columns null) for one user_id with no del_flg condition, so rows of
     * any del_flg value come back, in unspecified order.
     */
    @Override
    public Cursor getCursorByUserID(String userId) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = null;
        args.selection = "user_id = ?";
        args.selectionArgs.add(userId);
        args.orderBy = null;
        args.uri = SqlProvider.Contract.List.toUri("list_table_view");

        return DataSourceUtil.query(args);
    }

    @Override
    public String getNcode(long novelId) {
        // Narrows the projection to ncode so getColumnIndex("ncode") finds it. Returns null when
        // the cursor is null or has no row. updateStatus(long[]) uses this to turn ids into
        // ncodes.
        SqlArgs.Select args = getNovelArgs(novelId);
        args.columns = new String[] {
                "ncode"
        };
        try (Cursor cursor = DataSourceUtil.query(args)) {
            String result = null;
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("ncode"));
            }
            return result;
        }
    }

    @Override
    public int getCacheMode(long novelId) {
        // Same pattern as getNcode. -1 means no row was found; any stored cache_mode comes back as
        // read by getInt.
        SqlArgs.Select args = getNovelArgs(novelId);
        args.columns = new String[] {
                "cache_mode"
        };
        try (Cursor cursor = DataSourceUtil.query(args)) {
            int result = -1;
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("cache_mode"));
            }
            return result;
        }
    }

    @Override
    public int getCount() {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        // The alias "cnt" names the aggregate so getColumnIndex can find it.
        args.columns = new String[] {
                "count(ncode) cnt"
        };
        // Counts only rows whose del_flg is "0".
        args.selection = "del_flg = ?";
        args.selectionArgs.add("0");
        args.uri = SqlProvider.Contract.List.toUri("list_table_view");
        try (Cursor cursor = DataSourceUtil.query(args)) {
            // Stays -1 when the cursor is null, has no row or lacks the cnt column; an empty table
            // yields 0, since count() always returns one row.
            int result = -1;
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("cnt");
                if (columnIndex >= 0) {
                    result = cursor.getInt(columnIndex);
                }
            }
            return result;
        }
    }

    /**
     * 通知するリストを取得する
     */
    @Override
    public List<String> getNotificationList(boolean includeNotFound) {
        // Builds "status_flg in(?[,?]) and del_flg = ? " and returns the titles of matching
        // list_table rows.
        SqlArgs.Select args = SqlArgs.Select.obtain();
        StringBuilder selection = new StringBuilder();
        selection.append("status_flg");
        selection.append(" in(");
        // Arguments are added in the same order as their "?" markers: "1" first, then "2" only
        // when includeNotFound is true, then "0" for del_flg. With includeNotFound true the args
        // are ["1","2","0"] for "status_flg in(?,?) and del_flg = ? ".
        args.selectionArgs.add("1");
        selection.append("?");
        if (includeNotFound) {
            args.selectionArgs.add("2");
            selection.append(",?");
        }
        args.selectionArgs.add("0");
        selection.append(") and ").append("del_flg").append(" = ? ");
        args.columns = new String[] {"title"};
        args.selection = selection.toString();
        args.orderBy = null;
        args.uri = SqlProvider.Contract.List.toUri("list_table");

        // Stays empty when the cursor is null or nothing matches, so callers never get null.
        List<String> result = new ArrayList<>();
        try (Cursor cursor =  DataSourceUtil.query(args)){
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("title");
                do {
                    result.add(cursor.getString(index));
                }
                while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Returns a loader over every distinct single word found in list_table.keyword, optionally
     * narrowed to words containing the given text.
     */
    @Override
    public CursorDataLoader provideKeywordsLoader(String keyword) {
        String[] selectionArgs = null;
        String where = "";
        final String keywordField = "fld";

        // A null or empty keyword leaves where as "" and selectionArgs as null, so all words are
        // listed. Otherwise the escaped text is bound once and matched as a substring with '$' as
        // the LIKE escape character.
        if (keyword != null && keyword.length() > 0) {
            selectionArgs = new String[] { SqlUtility.escape(keyword) };
            where = "and " + keywordField + " like '%' || ? || '%' escape '$' ";
        }
        // 空白区切りのキーワードを再帰CTEで1語ずつに分割する
        String sql =
                "with recursive split(fld, remain) as " +
                "(select substr(keyword, 1, instr(keyword, ' ') -1) fld, " +
                        "substr(keyword, instr(keyword, ' ') + 1) || ' ' remain from list_table " +
                "union all " +
                "select substr(remain, 1, instr(remain, ' ') -1) fld, " +
                        "substr(remain, instr(remain, ' ') + 1) remain from split " +
                        "where remain != '') " +
                "select distinct fld from split where fld != '' " + where +
                "order by fld";
        // The CTE seed appends a space to remain so the last word is also split off. For keyword
        // "a b", the seed gives fld "a" and remain "b "; the next step gives fld "b" and remain
        // "", which ends recursion. For "abc", instr is 0, so the seed fld is "" (dropped by fld
        // != '') and remain is "abc ", which then yields "abc". The raw SQL is run with a null
        // URI.
        return DataSourceUtil.provideDataLoader(null, sql, selectionArgs);
    }

    @Override
    public Cursor provideListCursorOrderByDivision() {
        // Cursor over all non-deleted rows (del_flg "0") of list_table_view, grouped in output by
        // div order.
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = null;
        args.selection = "del_flg = ? ";
        args.selectionArgs.add("0");
        args.orderBy = "div";
        args.uri = SqlProvider.Contract.List.toUri("list_table_view");
        return DataSourceUtil.query(args);
    }

    /**
     * The plain list loader: the filtered base query from getNovelsArgs with searchTarget 3, run
     * as is.
     */
    @Override
    public CursorDataLoader provideListLoader(FilterManager filterManager, long novelSet, String orderBy,
                                            String searchKey) {
        return DataSourceUtil.provideDataLoader(
                getNovelsArgs(filterManager, novelSet, orderBy, searchKey, 3));
    }

    @Override
    public CursorDataLoader provideByWriterListLoader(FilterManager filterManager, long novelSet, String orderBy,
                                                      String searchKey) {
        // Builds the same filtered base query as provideListLoader with searchTarget 3, then wraps
        // it so each writer's novels are kept together.
        SqlArgs.Select args = getNovelsArgs(filterManager, novelSet, orderBy, searchKey, 3);

        try {
            // Renders the base select to SQL text. The URI fragment supplies the FROM expression;
            // there is no DISTINCT, GROUP BY, HAVING or LIMIT.
            String sql =
                    SQLiteQueryBuilder.buildQueryString(false,
                            args.uri.getFragment(), args.columns, args.selection, null, null, args.orderBy, null);
            // The raw SQL no longer maps to one table URI, so the loader is given the contract's
            // notification URI instead.
            args.uri = SqlProvider.Contract.List.toNotificationUri();

            StringBuilder grouped = new StringBuilder();
            // args.orderBy is never null here, because getNovelsArgs falls back to
            // "update_datetime desc". Each comma-separated term is either "column" or "column
            // direction".
            String[] orderByArray = args.orderBy.split(",");
            List<String> columns = new ArrayList<>(2 + orderByArray.length);
            columns.add("_id");
            columns.add("user_id");
            columns.add("writer");
            columns.add("div");
            for (int i = 0; i < orderByArray.length; i++) {
                // A one-word term is ascending and takes min(); a two-word term takes max() and
                // keeps its direction. For orderBy "update_datetime desc,title" this adds
                // "max(update_datetime) c_s0" and "min(title) c_s1" and builds ",c_s0 desc,c_s1".
                String[] tmp = orderByArray[i].split(" ");
                String col = "c_s" + i;

                //ソート条件のカラムはMinMaxで取得する
                if (1 == tmp.length) {
                    columns.add("min(" + tmp[0] + ") " + col);
                    grouped.append(",").append(col);
                } else {
                    columns.add("max(" + tmp[0] + ") " + col);
                    grouped.append(",").append(col).append(' ').append(tmp[1]);
                }
            }
            // Appends writer as a tie-breaker and drops the leading comma; the example above gives
            // "c_s0 desc,c_s1,writer".
            String order = grouped.append(",writer").substring(1);

            // 著者ごとにまとめてから、各著者の小説を並べる
            sql = "with t_base as (" + sql + ") " +
                    "select t_base.* from (select " + StringUtil.join(",", columns) + " from t_base group by"
                    + " user_id,div order by " + order + ") t_writers left join t_base using(user_id) order by "
                    + order + "," + args.orderBy;
            // t_writers holds one row per (user_id, div) with each group's min/max sort keys.
            // Joining it back to t_base on user_id and ordering by those keys, then writer, then
            // the original order places each writer's whole block where its first-ranked novel
            // would fall. Inside the block, the novels keep their original order.
            return DataSourceUtil.provideDataLoader(args.uri, sql, args.getSelectionArgs());
        } finally {
            // args is closed only after getSelectionArgs() has produced the values the loader
            // binds, which is why this happens in finally and after the return expression.
            args.close();
        }
    }

    @Override
    public CursorDataLoader provideWriterListCursor(FilterManager filterManager, long novelSet, String orderBy,
                                            String searchKey) {
        // searchTarget 2 here, where the novel loaders pass 3, so a search key is tested against a
        // different column set.
        SqlArgs.Select args = getNovelsArgs(filterManager, novelSet, orderBy, searchKey, 2);

        try {
            String sql =
                    SQLiteQueryBuilder.buildQueryString(false,
                            args.uri.getFragment(), args.columns, args.selection, null, null, args.orderBy, null);
            args.uri = SqlProvider.Contract.List.toNotificationUri();

            StringBuilder grouped = new StringBuilder();
            String[] orderByArray = args.orderBy.split(",");
            List<String> columns = new ArrayList<>(2 + orderByArray.length);
            // Columns are qualified with t_base because the outer query joins tables that also
            // have user_id and other shared names.
            columns.add("t_base._id");
            columns.add("t_base.user_id");
            columns.add("t_base.writer");
            columns.add("t_base.div");
            for (int i = 0; i < orderByArray.length; i++) {
                String[] tmp = orderByArray[i].split(" ");
                String col = "c_s" + i;

                //ソート条件のカラムはMinMaxで取得する
                if (1 == tmp.length) {
                    // Same min/max per sort term as in provideByWriterListLoader, qualified with
                    // t_base.
                    columns.add("min(t_base." + tmp[0] + ") " + col);
                    grouped.append(",").append(col);
                } else {
                    columns.add("max(t_base." + tmp[0] + ") " + col);
                    grouped.append(",").append(col).append(' ').append(tmp[1]);
                }
            }
            // For orderBy "title" this gives "c_s0,t_base.writer".
            String order = grouped.append(",t_base.writer").substring(1);

            // 著者ごとの一覧に、お気に入り・除外・最新取込・最終既読の情報を付ける
            sql = "with t_base as (" + sql + ") " +
                    "select " + StringUtil.join(",", columns) + ",t_favorite.user_id is_favorite" +
                    ",t_excluded.condition is_excluded" +
                    ",t_imported.*,t_read.* " +
                    "from t_base left join favorite_writer t_favorite using(user_id) " +
                    "left join excluded t_excluded on " +
                    "t_excluded.excluded_type = " + ExcludedType.UserID.value() +
                    " and t_base.user_id = t_excluded.condition " +
                    "left join (select user_id,title latest_imported, max(regist_datetime) latest_imported_at " +
                    "from t_base group by user_id) t_imported using(user_id) " +
                    "left join (select user_id,title last_read, max(shiori_datetime) last_read_at " +
                    "from t_base group by user_id) t_read using(user_id) " +
                    "where t_base.user_id is not null " +
                    "group by user_id order by " + order;
            // The outer query groups t_base by user_id into one row per writer and drops rows with
            // a null user_id. is_favorite is non-null when favorite_writer holds that user_id;
            // is_excluded is non-null when an excluded row of the UserID type (its value inlined
            // into the SQL) has that user_id as condition. t_imported and t_read each group t_base
            // by user_id with a single max(); SQLite then takes the bare title column from the row
            // that holds the maximum, giving the latest imported and last read titles.
            return DataSourceUtil.provideDataLoader(args.uri, sql, args.getSelectionArgs());
        } finally {
            // Closed after getSelectionArgs() has supplied the loader's arguments, as in
            // provideByWriterListLoader.
            args.close();
        }
    }

    @Override
    public Cursor provideProblematicListCursor() {
        // Passing true widens the status set to both groups in getProblematicListArgs; rows are
        // ordered by status_flg.
        return DataSourceUtil.query(getProblematicListArgs(true));
    }

    @Override
    public int getProblematicCount() {
        // Passing false counts only status_flg 6, 7, 8 and 9. updateStatusNotified moves those
        // rows to 3, 4, 5 and a, so after it runs they drop out of this count.
        SqlArgs.Select args = getProblematicListArgs(false);
        args.columns = new String[] {"count(*)"};
        Cursor cursor = null;
        try {
            cursor = DataSourceUtil.query(args);
            // count(*) always returns one row; the 0 fallback only covers a null or empty cursor.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            // Not try-with-resources, so SqlUtility.close runs in finally with a cursor that may
            // still be null.
            SqlUtility.close(cursor);
        }
    }

    /**
     * Returns the ncode of every list_table_view row whose del_flg is one of delFlgs.
     */
    @Override
    public Cursor provideNcodeCursor(String[] delFlgs) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = new String[] {
                "ncode"
        };

        StringBuilder sb = new StringBuilder();
        // One "?" is added per flag and bound in the same order; ["0","1"] gives "del_flg in
        // (?,?)". delFlgs must hold at least one value, since substring(1) on an empty builder
        // throws StringIndexOutOfBoundsException.
        for (String delFlg : delFlgs) {
            sb.append(",?");
            args.selectionArgs.add(delFlg);
        }
        args.selection = "del_flg in (" + sb.substring(1) + ")";
        args.orderBy = null;
        args.uri = SqlProvider.Contract.List.toUri("list_table_view");
        return DataSourceUtil.query(args);
    }

    @Override
    public Cursor provideExpiredCursor(String expireDateStr) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = null;
        // Matches del_flg "1" rows whose regist and shiori datetimes are both earlier than
        // expireDateStr. The comparison is textual, so expireDateStr must use the stored datetime
        // format, and a null datetime makes its comparison fail.
        args.selection = "del_flg = ? and regist_datetime < ? and shiori_datetime < ?";
        args.selectionArgs.add("1");
        args.selectionArgs.add(expireDateStr);
        args.selectionArgs.add(expireDateStr);
        args.orderBy = null;
        args.uri = SqlProvider.Contract.List.toUri("list_table_view");
        return DataSourceUtil.query(args);
    }

    @Override
    public Cursor provideArchiveNcodeCursor() {
        // Every archived ncode, with no selection and no order.
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = new String[] {
                "ncode"
        };
        args.uri = SqlProvider.Contract.List.toUri("archived_novel_table");
        return DataSourceUtil.query(args);
    }

    /**
     * Loader for a writer picker: distinct writers of non-deleted rows, optionally matching a
     * search key and leaving out the excluded names.
     */
    @Override
    public CursorDataLoader provideWriterLoader(String searchKey, List<String> excludedWriters) {
        SqlArgs.Select args = SqlArgs.Select.obtain();

        StringBuilder selection = new StringBuilder();
        selection.append("del_flg").append(" = ? ");
        args.selectionArgs.add("0");
        // With searchKey "ab" and excludedWriters ["x","y"], the args become ["0", escaped "ab",
        // "x", "y"], matching the "?" order of del_flg, like and not in.
        if (searchKey != null) {
            selection.append("and ").append("writer").append(" like '%' || ? || '%' ");
            args.selectionArgs.add(SqlUtility.escape(searchKey));
            selection.append(" escape '$' ");
        }
        // excludedWriters must not be null; it is dereferenced unconditionally. An empty list adds
        // no "not in" clause.
        if (!excludedWriters.isEmpty()) {
            selection.append("and ").append("writer").append(" not in(");
            StringBuilder tmp = new StringBuilder();
            for (String excluded : excludedWriters) {
                tmp.append(",?");
                args.selectionArgs.add(excluded);
            }
            selection.append(tmp.substring(1)).append(") ");
        }

        // "distinct" on the first column makes the whole three-column row distinct. The aliases
        // entry, value and subKey (always null here) shape the rows for the loader's consumer.
        args.columns = new String[] {"distinct writer entry", "writer value", "null subKey"};
        args.selection = selection.toString();
        args.orderBy = "writer";
        args.uri = SqlProvider.Contract.List.toUri("list_table");

        return DataSourceUtil.provideDataLoader(args);
    }

    @Override
    public int updateWithoutNotify(ListBean bean, boolean includeCacheInfo) {
        // getUpdateArgs builds the full-row update keyed by ncode with a notifying URI; the next
        // line replaces that URI with the no-notify one.
        SqlArgs.Update args = getUpdateArgs(bean, includeCacheInfo);
        args.uri = SqlProvider.Contract.List.toUriWithoutNotify("list_table", bean.getNcode());

        return DataSourceUtil.update(args);
    }

    @Override
    public int updateWithoutNotify(String ncode, ContentValues values) {
        // Same swap for caller-supplied values. Only the keys in values are written.
        SqlArgs.Update args = getUpdateArgs(ncode, values);
        args.uri = SqlProvider.Contract.List.toUriWithoutNotify("list_table", ncode);

        return DataSourceUtil.update(args);
    }

    @Override
    public int updateShiori(ListBean bean) {
        // Saves the reading position (now_no, scroll_position, scroll_index) and stamps
        // shiori_datetime with DateUtil's current date string. This marks the bookmark time that
        // getNovelsArgs' t_read and provideExpiredCursor compare.
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.where = "ncode = ?";
        args.selectionArgs.add(bean.getNcode());
        args.uri = SqlProvider.Contract.List.toUri("list_table", bean.getNcode());
        args.values.put("now_no", bean.getNowNo());
        args.values.put("scroll_position", bean.getScrollPosition());
        args.values.put("scroll_index", bean.getScrollIndex());
        args.values.put("shiori_datetime", DateUtil.getDateString());

        return DataSourceUtil.update(args);
    }

    @Override
    public int updateStatus(String ncode, String column, String status) {
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.uri = SqlProvider.Contract.List.toUri("list_table", ncode);
        args.where = "ncode = ?";
        args.selectionArgs.add(ncode);
        // column is used directly as the ContentValues key, so it must be a real list_table column
        // name.
        args.values.put(column, status);
        return DataSourceUtil.update(args);
    }

    @Override
    public int updateStatus(long[] novelIdChain, String column, String status) {
        int resultCount = 0;
        // Each id costs a query (getNcode) plus an update. Ids with no row are skipped, and the
        // result is the total number of rows changed.
        for (long novelId : novelIdChain) {
            String ncode = getNcode(novelId);
            if (ncode != null) {
                resultCount += updateStatus(ncode, column, status);
            }
        }
        return resultCount;
    }

    @Override
    public void updateStatusNotified() {
        // Runs every step against the no-notify URI so that a batch of updates triggers at most
        // one notification.
        final SqlProvider.Contract contract = SqlProvider.Contract.List;
        final Uri uri = contract.toUriWithoutNotify("list_table");
        // Moves status_flg 6→3, 7→4, 8→5 and 9→a. No source value is the target of another step,
        // so the order of these four calls does not matter. None of the targets are touched by the
        // later 1/2→0 step.
        int countAffected = updateStatusNotified(uri, "6", "3") +
                updateStatusNotified(uri, "7", "4") +
                updateStatusNotified(uri, "8", "5") +
                updateStatusNotified(uri, "9", "a");
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.uri = uri;
        args.values.put("status_flg", "0");
        // Then resets rows with status_flg 2 or 1 to "0"; these are the statuses
        // getNotificationList reads.
        args.where = "status_flg in (?, ?)";
        args.selectionArgs.add("2");
        args.selectionArgs.add("1");
        countAffected += DataSourceUtil.update(args);
        // Observers are notified once, and only if at least one row changed in any of the five
        // updates.
        if (countAffected > 0) {
            DataSourceUtil.notifyChange(contract.toNotificationUri());
        }
    }

    /**
     * Updates every list_table row with status_flg = current to newStatus and returns the number
     * of rows changed, without notifying.
     */
    private int updateStatusNotified(Uri uri, String current, String newStatus) {
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.uri = uri;
        args.where = "status_flg = ?";
        args.selectionArgs.add(current);
        args.values.put("status_flg", newStatus);
        return DataSourceUtil.update(args);
    }

    @Override
    public int updateCacheSetting(ListBean bean) {
        // Writes the three cache columns for one ncode through a notifying URI.
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.where = "ncode = ?";
        args.selectionArgs.add(bean.getNcode());
        args.uri = SqlProvider.Contract.List.toUri("list_table", bean.getNcode());
        args.values.put("cache_mode", bean.getCacheMode());
        args.values.put("cache_preload", bean.getCachePreload());
        args.values.put("cache_size", bean.getCacheSize());

        return DataSourceUtil.update(args);
    }

    @Override
    public void updateCacheSettings(long[] novelIdChain, CacheSetting cacheSetting) {
        // One Update args object serves every row: the values and the "rowid = ?" clause stay
        // fixed, and only the bound id changes per row.
        final SqlArgs.Update args = SqlArgs.Update.obtain();
        args.where = "rowid = ?";
        final SqlProvider.Contract contract = SqlProvider.Contract.List;
        args.uri = contract.toUriWithoutNotify("list_table");
        args.values.put("cache_mode", cacheSetting.getCacheMode());
        args.values.put("cache_preload", cacheSetting.getCachePreload());
        args.values.put("cache_size", cacheSetting.getCacheSize());

        // A single-element array is reused for each row; each resolver.update call reads it before
        // the next iteration overwrites it.
        final String[] selectionArgs = new String[1];
        final ContentResolver resolver = RootModule.getContext().getContentResolver();
        // All updates go straight to the ContentResolver inside SqlUtility.transaction rather than
        // through DataSourceUtil, one per id in novelIdChain.
        SqlUtility.transaction(() -> {
            for (int i = 0, j = novelIdChain.length; i < j; i++) {
                selectionArgs[0] = String.valueOf(novelIdChain[i]);
                resolver.update(args.uri, args.values, args.where, selectionArgs);
            }
            return true;
        });

        // args is recycled only after the transaction has finished using args.uri, args.values and
        // args.where.
        args.recycle();
        // One notification for the whole batch, sent even when novelIdChain is empty.
        resolver.notifyChange(contract.toNotificationUri(), null);
    }

    @Override
    public void updateFts(ListBean bean) {
        long novelId = bean.getId();
        // A negative id means the bean has no stored row, so there is no docid to index.
        if (novelId < 0) {
            return;
        }

        // Deletes the old list_fts row for this docid before inserting, so the novel keeps one FTS
        // entry. The delete does not notify; the insert URI does.
        SqlArgs.Delete deleteArg = SqlArgs.Delete.obtain();
        deleteArg.where = "docid = ?";
        deleteArg.selectionArgs.add(novelId);
        SqlProvider.Contract contract = SqlProvider.Contract.ListFts;
        deleteArg.uri = contract.toUriWithoutNotify("list_fts");
        DataSourceUtil.delete(deleteArg);

        SqlArgs.Insert insertArg = SqlArgs.Insert.obtain();
        insertArg.uri = contract.toUri("list_fts");
        // docid equals the list row id; the keyword filters in getNovelsArgs select
        // list_table.rowid by matching this docid.
        insertArg.values.put("docid", novelId);
        insertArg.values.put("keyword", bean.getKeyword());
        DataSourceUtil.insert(insertArg);
    }

    @Override
    public Uri put(ListBean bean) {
        SqlArgs.Insert args = SqlArgs.Insert.obtain();
        // Inserts without notifying. NarouApiManager.updateContentValues fills args.values from
        // the bean, and the inserted row's Uri is returned.
        args.uri = SqlProvider.Contract.List.toUriWithoutNotify("list_table");

        NarouApiManager.updateContentValues(args.values, bean);
        return DataSourceUtil.insert(args);
    }

    @Override
    public int delete(String ncode) {
        // Deletes by ncode through a URI that names the ncode; the deleted row count is returned.
        SqlArgs.Delete args = SqlArgs.Delete.obtain();
        args.where = "ncode = ?";
        args.selectionArgs.add(ncode);
        args.uri = SqlProvider.Contract.List.toUri("list_table", ncode);
        return DataSourceUtil.delete(args);
    }

    @Override
    public int deleteArchive(String ncode) {
        // Same delete against archived_novel_table.
        SqlArgs.Delete args = SqlArgs.Delete.obtain();
        args.where = "ncode = ?";
        args.selectionArgs.add(ncode);
        args.uri = SqlProvider.Contract.List.toUri("archived_novel_table", ncode);
        return DataSourceUtil.delete(args);
    }

    private SqlArgs.Select getNovelArgs(String ncode) {
        // Shared single-novel select by ncode over list_table_view with all columns; the ncode is
        // also placed in the URI.
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = null;
        args.selection = "ncode = ? ";
        args.selectionArgs.add(ncode);
        args.orderBy = null;
        args.uri = SqlProvider.Contract.List.toUri("list_table_view", ncode);

        return args;
    }

    private SqlArgs.Select getNovelArgs(long novelId) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = null;
        args.selection = "_id = ? ";
        // The id is bound as a long rather than a String.
        args.selectionArgs.add(novelId);
        args.orderBy = null;
        args.uri = SqlProvider.Contract.List.toUri("list_table_view");

        return args;
    }

    /**
     * searchTarget のビット: 1=タイトル, 2=作者, 4=あらすじ, 8=キーワード
     */
    private SqlArgs.Select getNovelsArgs(FilterManager filterManager, long novelSet, String orderBy, String searchKey, int searchTarget) {
        // Assembles the list query in four builders: tagCondition, keywordCondition, readCondition
        // and condition. They are joined in that order at the end. Their arguments are pushed onto
        // selectionArgs in the same order as the code runs: tag set, tags, not-tags, keywords,
        // not-keywords, read states, then all condition filters and the search key. Any new filter
        // must append its SQL and its args to the same group to keep placeholders aligned.
        SqlArgs.Select args = SqlArgs.Select.obtain();

        StringBuilder condition = new StringBuilder();
        StringBuilder tagCondition = new StringBuilder();
        StringBuilder keywordCondition = new StringBuilder();
        StringBuilder readCondition = new StringBuilder();
        List selectionArgs = args.selectionArgs;

        StringBuilder sb = new StringBuilder();
        // Without a FilterManager, the only conditions are the optional tag set and del_flg = "0".
        if (filterManager == null) {
            // A novelSet of 0 means no tag restriction; otherwise the novel must have a tag_table
            // row whose seq equals novelSet.
            if (0L != novelSet) {
                sb.setLength(0);
                sb.append("and exists ")
                        .append("(select * from tag_table where list_table.ncode = tag_table.ncode ");
                sb.append("and tag_table.seq = ?) ");
                tagCondition.append(sb);
                selectionArgs.add(String.valueOf(novelSet));
            }
            sb.setLength(0);
            sb.append("and list_table.del_flg = ? ");
            selectionArgs.add("0");
            condition.append(sb);
        } else {
            //FILTER設定対応
            final FilterBean filterBean = filterManager.getFilterBean();
            if (0L != novelSet) {
                sb.setLength(0);
                sb.append("and exists ")
                        .append("(select * from tag_table where list_table.ncode = tag_table.ncode ");
                sb.append("and tag_table.seq = ?) ");
                tagCondition.append(sb);
                selectionArgs.add(String.valueOf(novelSet));
            }
            final FilterType filterType = FilterType.Tag;
            final List<FilterSubBean> filterTypes = filterManager.get(filterType.value());
            final List<FilterSubBean> notTypes = filterManager.get(FilterType.NotTag.value());
            // Tag groups come from GroupedFilterSub. Single-tag groups are pooled into one "exists
            // ... seq in (...)", which matches when any of them is present. A multi-tag group
            // matches when the count of the novel's tag rows with those seqs equals the group
            // size. All parts are OR-ed.
            if (filterTypes != null && !filterTypes.isEmpty()) {
                //条件群をグループバイ
                GroupedFilterSub tags = GroupedFilterSub.Tag.fromList(filterType.value(), filterBean.getSeq(), filterManager);

                StringBuilder tmpAnd = new StringBuilder();
                List<String> tmpArgs = new ArrayList<>();
                StringBuilder tmpGroup = new StringBuilder();
                List<String> tmpGroupedArgs = new ArrayList<>();
                tagCondition.append("and (");
                for (List<FilterSubBean> group : tags.getGroups().values()) {
                    int size = group.size();
                    if (1 == size) {
                        for (FilterSubBean filterSub : group) {
                            tmpAnd.append(",?");
                            tmpArgs.add(filterSub.getCondition());
                        }
                    } else if (1 < size) {
                        // "or " is added before a grouped clause only when an earlier group has
                        // already added args.
                        if (!tmpGroupedArgs.isEmpty()) {
                            tmpGroup.append("or ");//グループ同士はOR
                        }
                        tmpGroup.append(size).append(" = ").append("(select count(*) from tag_table where ")
                                .append("list_table.ncode = tag_table.ncode ")
                                .append("and tag_table.seq in (");
                        StringBuilder tmp = new StringBuilder();
                        for (FilterSubBean filterSub : group) {
                            tmp.append(",?");
                            tmpGroupedArgs.add(filterSub.getCondition());
                        }
                        tmpGroup.append(tmp.substring(1)).append(")) ");
                    }
                }
                // Grouped clauses and their args go in before the pooled singles, keeping SQL and
                // args in the same order. For groups {A}, {B} and {C,D}, the SQL is "and (2 =
                // (...seq in (?,?)) or exists (...seq in (?,?))) " with args C, D, A, B.
                if (!tmpGroupedArgs.isEmpty()) {
                    tagCondition.append(tmpGroup);
                    selectionArgs.addAll(tmpGroupedArgs);
                }
                if (!tmpArgs.isEmpty()) {
                    if (!tmpGroupedArgs.isEmpty()) {
                        tagCondition.append("or ");
                    }
                    tagCondition.append("exists (select * from tag_table where list_table.ncode = tag_table.ncode ")
                            .append("and tag_table.seq in (").append(tmpAnd.substring(1)).append("))");
                    selectionArgs.addAll(tmpArgs);
                }
                tagCondition.append(") ");
            }
            // The inverse for excluded tags: a multi-tag group rejects novels carrying all of its
            // tags (count != size), the singles reject novels carrying any of them, and every part
            // is AND-ed.
            if (notTypes != null && !notTypes.isEmpty()) {
                GroupedFilterSub notTags = GroupedFilterSub.Tag.fromList(FilterType.NotTag.value(), filterBean.getSeq(), filterManager);
                StringBuilder tmpAnd = new StringBuilder();
                List<String> tmpArgs = new ArrayList<>();
                StringBuilder tmpGroup = new StringBuilder();
                List<String> tmpGroupedArgs = new ArrayList<>();
                tagCondition.append("and (");
                for (List<FilterSubBean> group : notTags.getGroups().values()) {
                    int size = group.size();
                    if (1 == size) {
                        for (FilterSubBean filterSub : group) {
                            tmpAnd.append(",?");
                            tmpArgs.add(filterSub.getCondition());
                        }
                    } else if (1 < size) {
                        if (!tmpGroupedArgs.isEmpty()) {
                            tmpGroup.append("and ");//グループ同士はAND
                        }
                        tmpGroup.append(size).append(" != ").append("(select count(*) from tag_table where ")
                                .append("list_table.ncode = tag_table.ncode ")
                                .append("and tag_table.seq in (");
                        StringBuilder tmp = new StringBuilder();
                        for (FilterSubBean filterSub : group) {
                            tmp.append(",?");
                            tmpGroupedArgs.add(filterSub.getCondition());
                        }
                        tmpGroup.append(tmp.substring(1)).append(")) ");
                    }
                }
                if (!tmpGroupedArgs.isEmpty()) {
                    tagCondition.append(tmpGroup);
                    selectionArgs.addAll(tmpGroupedArgs);
                }
                // For {A} and {C,D}, this gives "and (2 != (...seq in (?,?)) and not exists
                // (...seq in (?))) " with args C, D, A.
                if (!tmpArgs.isEmpty()) {
                    if (!tmpGroupedArgs.isEmpty()) {
                        tagCondition.append("and ");
                    }
                    tagCondition.append("not exists (select * from tag_table where list_table.ncode = tag_table.ncode ")
                            .append("and tag_table.seq in (").append(tmpAnd.substring(1)).append("))");
                    selectionArgs.addAll(tmpArgs);
                }
                tagCondition.append(") ");
            }

            final FilterType key = FilterType.Keyword;
            final List<FilterSubBean> keywords = filterManager.get(key.value());
            final List<FilterSubBean> notKeywords = filterManager.get(FilterType.NotKeyword.value());
            // Keyword filters become "list_table.rowid in (...)" over list_fts docids, joined by
            // union. Single-term groups are merged into one MATCH string joined by " OR ". Each
            // multi-term group is one MATCH string of space-separated phrases, which FTS treats as
            // all required.
            if (keywords != null && !keywords.isEmpty()) {
                GroupedFilterSub filterSubs = GroupedFilterSub.Tag.fromList(key.value(), filterBean.getSeq(), filterManager);
                StringBuilder ors = new StringBuilder();
                StringBuilder unions = new StringBuilder();
                List<String> unionArgs = new ArrayList<>();
                keywordCondition.append("and list_table.rowid in (");
                for (List<FilterSubBean> group : filterSubs.getGroups().values()) {
                    int size = group.size();
                    if (1 == size) {
                        for (FilterSubBean filterSub : group) {
                            //FTSの検索語はダブルクオーテーションで囲んでフレーズとして扱う
                            ors.append(" OR ").append('\"').append(filterSub.getCondition().replace("\"", "\"\"").replace("'", "''")).append('\"');
                        }
                    } else if (1 < size) {
                        //グループ内はすべて含むものをunionで加える
                        unions.append("union select docid from list_fts where list_fts match ? ");
                        // Each term is wrapped in double quotes with its inner double quotes
                        // doubled, so it is matched as one phrase.
                        StringBuilder andClauseBuffer = new StringBuilder();
                        for (FilterSubBean filterSub : group) {
                            String value = filterSub.getCondition();
                            andClauseBuffer.append(" ").append('\"').append(value.replace("\"", "\"\"").replace("'", "''")).append('\"');
                        }
                        // substring(1) drops the leading space. A group {c, d} becomes "\"c\"
                        // \"d\"".
                        unionArgs.add(andClauseBuffer.substring(1));
                    }
                }
                if (ors.length() > 0) {
                    unions.append("union select docid from list_fts where list_fts match ? ");
                    // substring(4) drops the leading " OR ". Singles a and b become "\"a\" OR
                    // \"b\"", bound after any group strings.
                    unionArgs.add(ors.substring(4));
                }
                if (!unionArgs.isEmpty()) {
                    // substring(6) drops the first "union ", leaving "select docid ... union
                    // select docid ...".
                    keywordCondition.append(unions.substring(6));
                    selectionArgs.addAll(unionArgs);
                }
                keywordCondition.append(") ");
            }
            if (notKeywords != null && !notKeywords.isEmpty()) {
                GroupedFilterSub notKeywordSubs = GroupedFilterSub.Tag.fromList(FilterType.NotKeyword.value(), filterBean.getSeq(), filterManager);
                StringBuilder ors = new StringBuilder();
                StringBuilder unions = new StringBuilder();
                List<String> unionArgs = new ArrayList<>();
                // Same construction with "not in": a novel whose docid matches any of these MATCH
                // strings is excluded.
                keywordCondition.append("and list_table.rowid not in (");
                for (List<FilterSubBean> group : notKeywordSubs.getGroups().values()) {
                    int size = group.size();
                    if (1 == size) {
                        for (FilterSubBean filterSub : group) {
                            //FTSの検索語はダブルクオーテーションで囲んでフレーズとして扱う
                            ors.append(" OR ").append('\"').append(filterSub.getCondition().replace("\"", "\"\"").replace("'", "''")).append('\"');
                        }
                    } else if (1 < size) {
                        //グループ内はすべて含むものをunionで加える
                        unions.append("union select docid from list_fts where list_fts match ? ");
                        StringBuilder andClauseBuffer = new StringBuilder();
                        for (FilterSubBean filterSub : group) {
                            String value = filterSub.getCondition();
                            andClauseBuffer.append(" ").append('\"').append(value.replace("\"", "\"\"").replace("'", "''")).append('\"');
                        }
                        unionArgs.add(andClauseBuffer.substring(1));
                    }
                }
                if (ors.length() > 0) {
                    unions.append("union select docid from list_fts where list_fts match ? ");
                    unionArgs.add(ors.substring(4));
                }
                if (!unionArgs.isEmpty()) {
                    keywordCondition.append(unions.substring(6));
                    selectionArgs.addAll(unionArgs);
                }
                keywordCondition.append(") ");
            }

            final List<FilterSubBean> readFilters = filterManager.get(FilterType.ReadState.value());
            final List<FilterSubBean> notReadFilters = filterManager.get(FilterType.NotReadState.value());
            // Read-state filters test novel_table rows for the same ncode. The "exists" form
            // requires at least one row whose status_flg is in the set; the "not exists" form
            // below requires none.
            if (readFilters != null && !readFilters.isEmpty()) {
                readCondition.append("and exists (select 1 from novel_table n2 where list_table.ncode = n2.ncode ");
                // sb is shared scratch space, so it is cleared before each list of "?" markers.
                sb.setLength(0);
                readCondition.append("and n2.status_flg in (");
                for (FilterSubBean filterSub : readFilters) {
                    sb.append(",?");
                    selectionArgs.add(filterSub.getCondition());
                }
                readCondition.append(sb.substring(1)).append(")) ");
            }
            if (notReadFilters != null && !notReadFilters.isEmpty()) {
                readCondition.append("and not exists (select 1 from novel_table n3 where list_table.ncode = n3.ncode ");
                sb.setLength(0);
                readCondition.append("and n3.status_flg in (");
                for (FilterSubBean filterSub : notReadFilters) {
                    sb.append(",?");
                    selectionArgs.add(filterSub.getCondition());
                }
                readCondition.append(sb.substring(1)).append(")) ");
            }

            //WRITERとUSER IDの設定を行う
            final List<FilterSubBean> writers = filterManager.get(FilterType.Writer.value());
            final List<FilterSubBean> notWriters = filterManager.get(FilterType.NotWriter.value());
            // Writer filters: "in" keeps only the listed writer names, "not in" drops them. One
            // "?" is bound per name in list order.
            if (writers != null && !writers.isEmpty()) {
                sb.setLength(0);
                condition.append("and list_table.writer in (");
                for (FilterSubBean condition2 : writers) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }
            if (notWriters != null && !notWriters.isEmpty()) {
                sb.setLength(0);
                condition.append("and list_table.writer not in (");
                for (FilterSubBean condition2 : notWriters) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }
            final List<FilterSubBean> userIds = filterManager.get(FilterType.UserID.value());
            final List<FilterSubBean> notUserIds = filterManager.get(FilterType.NotUserID.value());
            // Same include/exclude pair applied to user_id.
            if (userIds != null && !userIds.isEmpty()) {
                sb.setLength(0);
                condition.append("and list_table.user_id in (");
                for (FilterSubBean condition2 : userIds) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }
            if (notUserIds != null && !notUserIds.isEmpty()) {
                sb.setLength(0);
                condition.append("and list_table.user_id not in (");
                for (FilterSubBean condition2 : notUserIds) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }

            //GENRE設定対応
            final List<FilterSubBean> genres = filterManager.get(FilterType.Genre.value());
            final List<FilterSubBean> notGenres = filterManager.get(FilterType.NotGenre.value());
            // Same include/exclude pair applied to genre.
            if (genres != null && !genres.isEmpty()) {
                condition.append("and list_table.genre in (");
                sb.setLength(0);
                for (FilterSubBean condition2 : genres) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }
            if (notGenres != null && !notGenres.isEmpty()) {
                condition.append("and list_table.genre not in (");
                sb.setLength(0);
                for (FilterSubBean condition2 : notGenres) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }
            // novelState 2 binds end_flg "0" and 1 binds "1"; any other value adds no condition.
            if (2 == filterBean.getNovelState()) {
                condition.append("and end_flg = ? ");
                selectionArgs.add("0");
            } else if (1 == filterBean.getNovelState()) {
                condition.append("and end_flg = ? ");
                selectionArgs.add("1");
            }
            // The mapping is crossed: novelType 2 binds novel_type "1" and 1 binds "2". Other
            // values add nothing.
            if (2 == filterBean.getNovelType()) {
                condition.append("and novel_type = ? ");
                selectionArgs.add("1");
            } else if (1 == filterBean.getNovelType()) {
                condition.append("and novel_type = ? ");
                selectionArgs.add("2");
            }

            // read_end is not a table column but the alias computed in args.columns below. These
            // literals need no bound argument.
            if (1 == filterBean.getReadingState()) {
                condition.append("and read_end = 0 ");
            } else if (2 == filterBean.getReadingState()) {
                condition.append("and read_end = 1 ");
            }

            final List<FilterSubBean> links = filterManager.get(FilterType.Site.value());
            // Site entries filter list_table.div with one bound value each.
            if (links != null && links.size() > 0) {
                sb.setLength(0);
                condition.append("and list_table.div in (");
                for (FilterSubBean condition2 : links) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }

            final List<FilterSubBean> locks = filterManager.get(FilterType.LockState.value());
            // Lock entries filter list_table.lock_flg with one bound value each.
            if (locks != null && locks.size() > 0) {
                sb.setLength(0);
                condition.append("and list_table.lock_flg in (");
                for (FilterSubBean condition2 : locks) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            }

            final List<FilterSubBean> regists = filterManager.get(FilterType.DateRange.value());
            // Every entry shares one currentDate, so all ranges use the same reference time. The
            // column name comes from FilterDateRangeManager and is inlined; dateManager.condition
            // is bound as the modifier argument of SQLite datetime(). isDirectionBefore chooses
            // <=, otherwise >=. Entries for which newInstance returns null are skipped.
            if (regists != null && regists.size() > 0) {
                sb.setLength(0);
                String currentDate = DateUtil.getDateString();
                for (FilterSubBean condition2 : regists) {
                    FilterDateRangeManager dateManager = FilterDateRangeManager.newInstance(condition2);
                    if (dateManager == null) continue;

                    // 現在日時を基準に相対指定した日時と比較する
                    sb.append("and list_table.");
                    sb.append(dateManager.columnName);
                    sb.append(dateManager.isDirectionBefore ? " <= " : " >= ");
                    sb.append("datetime(?, ?) ");
                    selectionArgs.add(currentDate);
                    selectionArgs.add(dateManager.condition);
                }
                condition.append(sb);
            }

            final List<FilterSubBean> merges = filterManager.get(FilterType.ImportType.value());
            // Import-type entries replace the default del_flg filter. With none, only del_flg "0"
            // rows are shown, matching the null-FilterManager branch.
            if (merges != null && merges.size() > 0) {
                sb.setLength(0);
                condition.append("and list_table.del_flg in (");
                for (FilterSubBean condition2 : merges) {
                    sb.append(",?");
                    selectionArgs.add(condition2.getCondition());
                }
                condition.append(sb.substring(1)).append(") ");
            } else {
                condition.append("and list_table.del_flg = ? ");
                selectionArgs.add("0");
            }
        }
        // The same escaped key is bound once per enabled column. flag inserts "or " only between
        // terms already added. searchTarget is tested with CommonUtil.getBit against 1, 2, 4 and 8
        // for title, writer, story and keyword.
        if (searchKey != null) {
            final String escaped = SqlUtility.escape(searchKey);
            boolean flag = false;
            condition.append("and (");
            if (CommonUtil.getBit(searchTarget, 1)) {
                condition.append("list_table.title like '%' || ? || '%' escape '$' ");
                selectionArgs.add(escaped);
                flag = true;
            }
            if (CommonUtil.getBit(searchTarget, 2)) {
                if (flag) condition.append("or ");
                condition.append("list_table.writer like '%' || ? || '%' escape '$' ");
                selectionArgs.add(escaped);
                flag = true;
            }
            if (CommonUtil.getBit(searchTarget, 4)) {
                if (flag) condition.append("or ");
                condition.append("list_table.story like '%' || ? || '%' escape '$' ");
                selectionArgs.add(escaped);
                flag = true;
            }
            if (CommonUtil.getBit(searchTarget, 8)) {
                if (flag) condition.append("or ");
                condition.append("list_table.keyword like '%' || ? || '%' escape '$' ");
                selectionArgs.add(escaped);
            }
            condition.append(") ");
        }

        // Without orderBy and without Sort filters, the order is "update_datetime desc". Otherwise
        // orderBy comes first, then each Sort condition; for orderBy "title" and a sort of "all_no
        // desc" the result is "title,all_no desc".
        List<FilterSubBean> sorts = filterManager != null ? filterManager.get(FilterType.Sort.value()) : null;
        if (orderBy == null && (null == sorts || sorts.size() <= 0)) {
            args.orderBy = "update_datetime desc";
        } else {
            sb.setLength(0);
            if (orderBy != null) {
                sb.append(',').append(orderBy);
            }
            if (sorts != null) {
                for (FilterSubBean condition2 : sorts) {
                    sb.append(',').append(condition2.getCondition());
                }
            }
            args.orderBy = sb.substring(1);
        }

        // rowid is exposed as _id. raw_unread is all_no minus the chapters read: all_no when
        // now_no is 0, all_no - now_no when scroll_position is 100, otherwise all_no - (now_no -
        // 1). For all_no 10 and now_no 4 this gives 6 at scroll 100 and 7 below it. cnt_unread
        // clamps negatives to 0, and cnt_unflg is 1 only when raw_unread is positive. read_end is
        // 1 when now_no equals all_no and scroll_position is 100.
        args.columns =
                new String[] { "list_table.rowid _id", "list_table.*",
                        "(case when list_table.now_no = list_table.all_no" +
                                " and list_table.scroll_position = 100 then 1 else 0 end) read_end",
                        "(case when c2.raw_unread < 0 then 0 else c2.raw_unread end) cnt_unread",
                        "(case when c2.raw_unread > 0 then 1 else 0 end) cnt_unflg",
                        "tn.tag_str",
                        "(case when exists(select * from archived_novel_table arc where arc." +
                                "ncode = list_table." +
                                "ncode) then 1 else 0 end) has_archive"
                };
        // 未読話数とタグ名の一覧を結合する
        args.uri = SqlProvider.Contract.List.toUri("list_table" +
                " left join (select ncode, (all_no - case when now_no" +
                " = 0 then 0 when scroll_position = 100 then now_no else " +
                "now_no - 1 end) raw_unread from list_table) c2 on " +
                "list_table.ncode = c2.ncode " +
                "left join (select t.ncode, group_concat(m.name" +
                ", ' ') tag_str from tag_table t left join tag_mst" +
                " m on t.seq = m.seq " +
                "group by t.ncode) tn on list_table." +
                "ncode = tn.ncode ");

        // "1 = 1 " lets every fragment start with "and ". The fragments are joined in the order
        // their args were pushed; reordering these pieces would shift the bound values.
        args.selection = "1 = 1 " + tagCondition + keywordCondition + readCondition + condition;
        return args;
    }

    /**
     * Builds a full-row update from the bean, keyed by ncode, through the notifying URI of
     * getUpdateArgs(String, ContentValues).
     */
    private SqlArgs.Update getUpdateArgs(ListBean bean, boolean includeCacheInfo) {
        final ContentValues values = new ContentValues();

        values.put("title", bean.getTitle());
        values.put("writer", bean.getWriter());
        values.put("ncode", bean.getNcode());

        // An empty dcode or user_id is left out, so the stored value is kept. A null is still
        // written, because "".equals(null) is false.
        if (!"".equals(bean.getDcode())) {
            values.put("dcode", bean.getDcode());
        }
        if (!"".equals(bean.getUserId())) {
            values.put("user_id", bean.getUserId());
        }

        values.put("div", bean.getDiv());

        values.put("all_no", bean.getAllNo());
        values.put("now_no", bean.getNowNo());
        values.put("shiori_datetime", bean.getShioriDatetime());
        values.put("scroll_position", bean.getScrollPosition());
        values.put("scroll_index", bean.getScrollIndex());

        // Cache columns are written only on request; cache_mode is stored as its String form.
        if (includeCacheInfo) {
            values.put("cache_mode", String.valueOf(bean.getCacheMode()));
            values.put("cache_size", bean.getCacheSize());
            values.put("cache_preload", bean.getCachePreload());
        }
        values.put("novel_type", bean.getNovelType());
        values.put("end_flg", bean.getEndFlg());
        values.put("status_flg", bean.getStatusFlg());
        values.put("lock_flg", bean.getLockFlg());
        values.put("del_flg", bean.getDelFlg());
        values.put("update_datetime", bean.getUpdateDatetime());
        values.put("regist_datetime", bean.getRegistDatetime());
        values.put("revision_update_datetime", bean.getRevisionUpdateDatetime());
        values.put("batch_datetime", bean.getBatchDatetime());
        values.put("genre", bean.getGenre());
        values.put("story", bean.getStory());
        values.put("story_update_flg", bean.getStoryUpdateFlg());
        values.put("keyword", bean.getKeyword());
        values.put("keyword_update_flg", bean.getKeywordUpdateFlg());
        values.put("use_archive", bean.getUseArchive());

        return getUpdateArgs(bean.getNcode(), values);
    }

    /**
     * Selects list_table rows with status_flg 6, 7, 8 or 9, plus 3, 4, 5 and a when
     * includeNotified is true. Rows with del_flg "1" are excluded, and results are ordered by
     * status_flg. The four extra values are exactly the targets updateStatusNotified moves the
     * first four to.
     */
    private SqlArgs.Select getProblematicListArgs(boolean includeNotified) {
        SqlArgs.Select args = SqlArgs.Select.obtain();
        args.columns = null;
        StringBuilder sb = new StringBuilder();
        sb.append("status_flg")
                .append(" in (?, ?, ?, ?");
        args.selectionArgs.add("6");
        args.selectionArgs.add("7");
        args.selectionArgs.add("8");
        args.selectionArgs.add("9");
        if (includeNotified) {
            sb.append(", ?, ?, ?, ?");
            args.selectionArgs.add("3");
            args.selectionArgs.add("4");
            args.selectionArgs.add("5");
            args.selectionArgs.add("a");
        }
        sb.append(") and ").append("del_flg").append(" != ?");
        args.selectionArgs.add("1");
        args.selection = sb.toString();
        args.orderBy = "status_flg";
        args.uri = SqlProvider.Contract.List.toUri("list_table");
        return args;
    }

    /**
     * Copies the given values into the pooled args with putAll and keys the update on ncode. The
     * URI names the ncode and notifies; the updateWithoutNotify callers replace it afterwards.
     */
    private SqlArgs.Update getUpdateArgs(String ncode, ContentValues values) {
        SqlArgs.Update args = SqlArgs.Update.obtain();
        args.where = "ncode = ?";
        args.selectionArgs.add(ncode);
        args.values.putAll(values);

        args.uri = SqlProvider.Contract.List.toUri("list_table", ncode);

        return args;
    }
}
