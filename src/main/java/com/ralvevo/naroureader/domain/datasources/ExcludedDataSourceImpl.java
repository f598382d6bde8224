/*
 * Reads and writes entries in the excluded table and builds data loaders that list them.
 * Single-entry writes go through DataSourceUtil with a URI built from the entry's type, div and
 * condition. Bulk writes run inside SqlUtility.transaction against a no-notify URI, skip entries
 * that throw, and then send one notifyChange on the excluded notification URI. Listing splits by
 * type: excluded novels come from list_table_view rows with del_flg '2', mapped to the excluded
 * table's column names, and user-ID entries come from the excluded table itself.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.enums.ExcludedType;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.SqlUtility;

class ExcludedDataSourceImpl implements ExcludedDataSource {

    /**
     * 除外リストを取得するLoaderを作る
     */
    @Override
    public CursorDataLoader load(ExcludedType type, String orderBy, String searchText) {
        // Only Novel and UserID produce a loader, and any other type returns null. Passing a null
        // type throws NullPointerException, as a Java switch on a null enum does.
        switch (type) {
            case Novel:
                return loadNovel(orderBy, searchText);
            case UserID:
                return loadExcluded(type, orderBy, searchText);
            default:
                return null;
        }
    }

    /**
     * 除外に登録されたユーザーを取得する
     */
    @Override
    public CursorDataLoader byUserID(String userIDSite, String userID) {
        // Matches condition against userIDSite and div against userID. The URI takes them in the
        // order div then condition, the same order that put uses.
        SqlArgs.Select qb = SqlArgs.Select.obtain();
        qb.selection = "excluded_type = ? and " +
                "condition = ? and " +
                "div = ?";
        qb.selectionArgs.add(ExcludedType.UserID.value());
        qb.selectionArgs.add(userIDSite);
        qb.selectionArgs.add(userID);
        qb.uri = SqlProvider.Contract.Excluded.toUri(
                "excluded",
                ExcludedType.UserID,
                userID,
                userIDSite);
        return DataSourceUtil.provideDataLoader(qb);
    }

    /**
     * 除外を1件登録する
     */
    @Override
    public void put(Excluded excluded) {
        String cursor = DateUtil.getDateString();

        // --- 重複チェックなし！
        SqlArgs.Insert qb = SqlArgs.Insert.obtain();
        qb.values.put("excluded_type", excluded.excludedType.value());
        qb.values.put("condition", excluded.condition);
        qb.values.put("div", excluded.div);
        qb.values.put("aux", excluded.aux);
        qb.values.put("note", excluded.note);
        // registered_at and updated_at receive the same timestamp string, so a new entry starts
        // with equal creation and update times.
        qb.values.put("registered_at", cursor);
        qb.values.put("updated_at", cursor);
        qb.uri = SqlProvider.Contract.Excluded.toUri(
                "excluded",
                excluded.excludedType,
                excluded.div,
                excluded.condition);
        DataSourceUtil.insert(qb);
    }
    
    /**
     * 除外を登録する
     * @param list 除外データ
     */
    @Override
    public void put(final Excluded[] list) {
        final String cursor = DateUtil.getDateString();
        final SqlArgs.Insert qb = SqlArgs.Insert.obtain();
        final ContentResolver resolver = DataSourceUtil.getContentResolver();
        // One SqlArgs.Insert is reused for every entry. The two timestamps are put once before the
        // loop, and contentValues overwrites the other five keys on each pass, so each insert
        // carries only the current entry's fields and the shared timestamps.
        SqlUtility.transaction(() -> {
            qb.uri = SqlProvider.Contract.Excluded.toUriWithoutNotify(
                    "excluded");
            qb.values.put("registered_at", cursor);
            qb.values.put("updated_at", cursor);
            for (Excluded excluded : list) {
                try {
                    // An exception on one entry is caught so the rest are still inserted, and the
                    // lambda returns true whatever the number of failures.
                    contentValues(qb.values, excluded);
                    resolver.insert(qb.uri, qb.values);
                } catch (Exception ignored) {
                    // 1件の失敗は無視して続行する
                }
            }
            return true;
        });
        // The SqlArgs object is recycled only after the transaction finishes. Because the inserts
        // used the no-notify URI, the single notifyChange below is the only change signal sent for
        // the whole batch.
        qb.recycle();
        // 通知を流す
        resolver.notifyChange(SqlProvider.Contract.Excluded.toNotificationUri(), null);
    }
    
    /**
     * 除外を更新する
     * @param excluded 除外
     */
    @Override
    public void update(final Excluded excluded) {
        String cursor = DateUtil.getDateString();
        SqlArgs.Update qb = SqlArgs.Update.obtain();
        // Updates by _id, and only updated_at gets a new timestamp, so registered_at keeps its
        // original value.
        qb.where = "_id = ?";
        qb.selectionArgs.add(excluded.id);
        contentValues(qb.values, excluded);
        qb.values.put("updated_at", cursor);
        qb.uri = SqlProvider.Contract.Excluded.toUri(
                "excluded",
                excluded.excludedType,
                excluded.div,
                excluded.condition);
        DataSourceUtil.update(qb);
    }
    
    /**
     * 除外を更新する
     * @param list 除外一覧
     */
    @Override
    public void update(final Excluded[] list) {
        final String cursor = DateUtil.getDateString();
        final SqlArgs.Update qb = SqlArgs.Update.obtain();
        final ContentResolver resolver = DataSourceUtil.getContentResolver();
        SqlUtility.transaction(() -> {
            qb.uri = SqlProvider.Contract.Excluded.toUriWithoutNotify(
                    "excluded");
            qb.values.put("updated_at", cursor);
            qb.where = "_id = ?";
            // One argument array is reused for every entry, with its single slot set to that
            // entry's id. Failures are swallowed, as in the bulk insert.
            final String[] selectionArgs = new String[1];
            for (Excluded excluded : list) {
                try {
                    selectionArgs[0] = String.valueOf(excluded.id);
                    contentValues(qb.values, excluded);
                    resolver.update(qb.uri, qb.values, qb.where, selectionArgs);
                } catch (Exception ignored) {
                }
            }
            return true;
        });
        qb.recycle();
        // 通知を流す
        resolver.notifyChange(SqlProvider.Contract.Excluded.toNotificationUri(), null);
    }
    
    /**
     * ContentValuesを作る
     * @param values ContentValues
     * @param excluded 除外
     */
    private void contentValues(ContentValues values, Excluded excluded) {
        values.put("excluded_type", excluded.excludedType.value());
        values.put("condition", excluded.condition);
        values.put("div", excluded.div);
        values.put("aux", excluded.aux);
        values.put("note", excluded.note);
    }
    
    /**
     * 除外を削除する
     * @param excluded 除外
     */
    @Override
    public void delete(Excluded excluded) {
        SqlArgs.Delete qb = SqlArgs.Delete.obtain();
        qb.where = "_id = ?";
        qb.selectionArgs.add(excluded.id);
        qb.uri = SqlProvider.Contract.Excluded.toUri(
                "excluded",
                excluded.excludedType,
                excluded.div,
                excluded.condition);
        DataSourceUtil.delete(qb);
    }
    
    /**
     * 除外を削除する
     * @param excludedList 除外一覧
     */
    @Override
    public void delete(final Excluded[] excludedList) {
        final SqlArgs.Delete qb = SqlArgs.Delete.obtain();
        final ContentResolver resolver = DataSourceUtil.getContentResolver();
        SqlUtility.transaction(() -> {
            // Unlike the single delete, which uses _id, this matches on type, div and condition.
            // Because put inserts without checking for duplicates, every row sharing those three
            // values is removed.
            qb.where = "excluded_type = ? and " +
                    "div = ? and " +
                    "condition = ?";
            qb.uri = SqlProvider.Contract.Excluded.toUriWithoutNotify(
                    "excluded");
            for (Excluded excluded : excludedList) {
                try {
                    // Clearing first keeps exactly three arguments for the three placeholders on
                    // each pass. Without it, arguments would pile up from earlier entries.
                    qb.selectionArgs.clear();
                    qb.selectionArgs.add(excluded.excludedType.value());
                    qb.selectionArgs.add(excluded.div);
                    qb.selectionArgs.add(excluded.condition);
                    resolver.delete(qb.uri, qb.where, qb.getSelectionArgs());
                } catch (Exception ignored) {
                    // 1件の失敗は無視して続行する
                }
            }
            return true;
        });
        qb.recycle();
        // 通知を流す
        resolver.notifyChange(SqlProvider.Contract.Excluded.toNotificationUri(), null);
    }
    
    /**
     * 小説リストを取得する（除外小説）
     */
    private CursorDataLoader loadNovel(String orderBy, String searchText) {
        SqlArgs.Select qb = SqlArgs.Select.obtain();
        // Aliases list_table_view columns to the excluded table's names, condition, div, aux and
        // note, and adds sub for the writer. Both time columns come from regist_datetime, and the
        // excluded_type value is written into the SQL as a literal.
        qb.columns = new String[]{
                "ltb._id _id",
                ExcludedType.Novel.value() + " excluded_type",
                "ltb.ncode condition",
                "ltb.div div",
                "ltb.title aux",
                "ltb.writer sub",
                "dtb.label note",
                "ltb.regist_datetime registered_at",
                "ltb.regist_datetime updated_at",
        };
        // 対除外小説
        StringBuilder sb = new StringBuilder();
        sb.append("ltb").append(".").append("del_flg")
                .append(" = ?");
        // The bound value "2" restricts the list to novels whose del_flg is 2, which the comment
        // above marks as excluded novels.
        qb.selectionArgs.add("2");

        // For a non-empty search, the escaped text is bound three times, for title, writer and
        // label in that order, each wrapped as '%' || ? || '%' so it matches anywhere in the
        // field. Each like clause declares '$' as its escape character.
        if (searchText != null && searchText.length() > 0) {
            String likeText = SqlUtility.escape(searchText);
            sb.append(" and (");
            // タイトルを検索
            sb.append("ltb").append(".").append("title")
                    .append(" like '%' || ? || '%' escape '$' ");
            qb.selectionArgs.add(likeText);
            sb.append(" or ");
            // 著者を検索
            sb.append("ltb").append(".").append("writer")
                    .append(" like '%' || ? || '%' escape '$' ");
            qb.selectionArgs.add(likeText);
            sb.append(" or ");
            // ラベルを検索
            sb.append("dtb").append(".").append("label")
                    .append(" like '%' || ? || '%' ");
            qb.selectionArgs.add(likeText);
            // Appending this closes the label's like clause with its escape and ends the
            // parenthesised group opened above.
            sb.append("escape '$')");
        }
        qb.selection = sb.toString();
        qb.orderBy = orderBy;
        // The left join takes novel_detail_table rows with div 2, and novels without such a row
        // are kept with a null note.
        qb.uri = SqlProvider.Contract.List.toUri("list_table_view ltb left join novel_detail_table dtb on ltb.ncode = dtb.ncode and dtb.div = 2");
        return DataSourceUtil.provideDataLoader(qb);
    }
    
    /**
     * 除外（除外小説以外）
     */
    private CursorDataLoader loadExcluded(ExcludedType type, String orderBy, String searchText) {
        SqlArgs.Select qb = SqlArgs.Select.obtain();
        StringBuilder sb = new StringBuilder();
        sb.append("excluded_type").append(" = ?");
        qb.selectionArgs.add(type.value());

        // Searches aux and note with the same escaped text. The two arguments are added after both
        // clauses are built, in the same order as the placeholders.
        if (searchText != null && searchText.length() > 0) {
            String likeText = SqlUtility.escape(searchText);
            sb.append(" and (");
            // 対象
            sb.append("aux")
                    .append(" like '%' || ? || '%' escape '$' or ");
            // 備考
            sb.append("note")
                    .append(" like '%' || ? || '%'")
                    .append(" escape '$'")
                    .append(")");
            qb.selectionArgs.add(likeText);
            qb.selectionArgs.add(likeText);
        }
        qb.selection = sb.toString();
        qb.orderBy = orderBy;
        qb.uri = SqlProvider.Contract.Excluded.toUri(
                "excluded",
                type);
        return DataSourceUtil.provideDataLoader(qb);
    }
}
