/*
 * Keeps a local watch list of new posts and answers queries about it. Inserts use URIs from
 * toUriWithoutNotify, and put sends one change notification for its whole batch; deletes and
 * updates go through DataSourceUtil. Queries join the watch table with cache_watch_table,
 * list_table or favorite_writer to find rows that are unmanaged, unconfirmed or not cached. The
 * notified_flg column is written as the string '0' and set to '1' by setAllNotified.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentResolver;
import android.database.Cursor;

import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.nrspb.NewPost;
import com.ralvevo.naroureader.utils.SqlUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchLocalDataSourceImpl implements WatchLocalDataSource {
    @Override
    public void put(List<NewPost> posts) {
        ContentResolver cr = DataSourceUtil.getContentResolver();
        // One Insert holder is reused for every post and closed when the try block ends, after the
        // transaction has returned.
        try (
                SqlArgs.Insert insert = SqlArgs.Insert.obtain()
        ) {
            SqlUtility.transaction(() -> {
                for (NewPost post : posts) {
                    // A failure on one post is swallowed so that the remaining posts are still
                    // inserted; each pass overwrites the same five keys.
                    try {
                        insert.values.put("ncode", post.getNCode());
                        insert.values.put("user_id", post.getUserID());
                        insert.values.put("div", post.getSite());
                        insert.values.put("notified_flg", "0");
                        insert.values.put("first_up_at", post.getFirstUpAt());

                        insert.uri = SqlProvider.Contract.WatchList.toUriWithoutNotify("watch");
                        cr.insert(insert.uri, insert.values);
                    } catch (Exception ignored) {
                        // DO NOTHING
                    }
                }
                return true;
            });
        }
        // This runs once after every insert has been tried, even failed ones, so observers see one
        // change rather than one per post.
        cr.notifyChange(Content.Contract.Watch.toUri(), null);
    }

    @Override
    public void delete(String... userIDs) {
        // Returning early also protects the substring(1) below, which would throw on an empty
        // builder.
        if (userIDs == null || userIDs.length == 0)
            return;

        SqlArgs.Delete d = SqlArgs.Delete.obtain();
        StringBuilder sb = new StringBuilder();

        for (String userID : userIDs) {
            sb.append(",?");
            d.selectionArgs.add(userID);
        }

        // For three IDs the builder holds ",?,?,?", so the clause becomes "user_id in (?,?,?)",
        // with one bound argument per placeholder.
        d.where = "user_id in (" + sb.substring(1) + ')';
        d.uri = SqlProvider.Contract.WatchList.toUriWithoutNotify("watch");

        DataSourceUtil.delete(d);
    }

    @Override
    public void deleteBefore(String date) {
        SqlArgs.Delete d = SqlArgs.Delete.obtain();
        d.where = "first_up_at < ?";
        d.selectionArgs.add(date);
        d.uri = SqlProvider.Contract.WatchList.toUriWithoutNotify("watch");

        DataSourceUtil.delete(d);
    }

    @Override
    public void setAllNotified() {
        SqlArgs.Update u = SqlArgs.Update.obtain();
        u.values.put("notified_flg", "1");
        // Only rows whose ncode appears in cache_watch_table are marked, and rows already at '1'
        // are skipped.
        u.where = "notified_flg != '1' and ncode in(select ncode from cache_watch_table)";
        u.uri = SqlProvider.Contract.WatchList.toUriWithoutNotify("watch");

        DataSourceUtil.update(u);
    }

    @Override
    public String[] unmanagedUserIDs() {
        String[] columns = {"w.user_id"};
        // The left join with the is-null test keeps watch rows whose user_id has no
        // favorite_writer row.
        String tableName = "watch w left join favorite_writer f using(user_id)";
        String selection = "f.user_id is null";

        // The true first argument makes the query distinct, so each ID appears once.
        try (
                Cursor c = DbOpenHelper.getInstance().getWritableDatabase().query(true, tableName, columns, selection,
                        null, null, null, null, null)
        ) {
            if (c == null || !c.moveToFirst())
                return new String[0];

            String[] ids = new String[c.getCount()];
            int i = 0;
            do {
                ids[i++] = c.getString(0);
            } while (c.moveToNext());
            return ids;
        }
    }

    @Override
    public int unconfirmedCount() {
        SqlArgs.Select s = SqlArgs.Select.obtain();
        s.selection = "mtb.notified_flg != '1' and etb.ncode is null";
        s.columns = new String[]{"count(*) cnt"};

        // The inner join keeps watch rows that have a cache_watch_table entry, and "etb.ncode is
        // null" drops rows found in list_table; the remaining unnotified rows are counted.
        s.uri = SqlProvider.Contract.WatchList.toUri("watch mtb" +
                " inner join cache_watch_table ctb using(ncode)" +
                " left join list_table etb using(ncode)");

        try (Cursor c = DataSourceUtil.query(s)) {
            if (c == null || !c.moveToFirst())
                return 0;

            return c.getInt(0);
        }
    }

    @Override
    public Map<String, NewPost> notCached(String[] sites) {
        if (sites.length == 0)
            return Collections.emptyMap();
        SqlArgs.Select s = SqlArgs.Select.obtain();
        StringBuilder builder = new StringBuilder();
        for (String site : sites) {
            builder.append(",?");
            s.selectionArgs.add(site);
        }
        String params = builder.substring(1);

        // A row is kept only when no cache row matches both its ncode and its div, and its div is
        // one of the given sites.
        s.selection = "ctb.ncode is null and mtb.div in (" + params + ')';
        s.columns = new String[]{"mtb.*"};
        s.orderBy = "ctb.div";

        s.uri = SqlProvider.Contract.WatchList.toUri("watch mtb" +
                " left join cache_watch_table ctb on mtb.ncode = ctb.ncode and mtb.div = ctb.div");

        try (Cursor c = DataSourceUtil.query(s)) {
            if (c == null || !c.moveToFirst())
                return Collections.emptyMap();

            Map<String, NewPost> newPosts = new HashMap<>(c.getCount());
            do {
                NewPost post = NewPost.newBuilder()
                        .setNCode(c.getString(SqlUtility.requireIndex(c, "ncode")))
                        .setSite(c.getString(SqlUtility.requireIndex(c, "div")))
                        .setUserID(c.getString(SqlUtility.requireIndex(c, "user_id")))
                        .setFirstUpAt(c.getString(SqlUtility.requireIndex(c, "first_up_at")))
                        .build();
                // The map is keyed by ncode, so when two rows share an ncode with different sites,
                // the row read later replaces the earlier one.
                newPosts.put(post.getNCode(), post);
            } while (c.moveToNext());
            return newPosts;
        } catch (IndexOutOfBoundsException e) {
            return Collections.emptyMap();
        }
    }
}
