/*
 * Keeps a persistent work queue of serialized ServiceItem rows in the SQLite table update_queue,
 * and records in queued_ncode each ncode that a list-based item has queued, so a repeated request
 * adds no duplicates. enqueue computes a cost and inserts a row, pop returns the pending row with
 * the smallest priority value, and dequeue marks a row done instead of deleting it, so finished
 * rows still count in getTotalCost until clear or clearUpdatingQueue removes them. A temp file in
 * the cache directory serves as a cancellation token: once it is deleted, enqueue calls carrying
 * it are refused. All writers lock on the class and share one ContentValues buffer and the
 * whole-check flag.
 */
package com.ralvevo.naroureader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.UpdateStatus;
import com.ralvevo.naroureader.content.UpdateServiceDbHelper;
import com.ralvevo.naroureader.services.ServiceItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateQueueUtil {

    /**
     * clear() finds the token files to delete by this prefix.
     */
    private static final String ENQUEUING_FILE_PREFIX = "update_enqueuing_";
    private static final String SQL_INSERT_QUEUE = "insert into queued_ncode (ncode) values"
        + "(?);";

    /**
     * Set once a whole-check item has been queued since the last clear, and a second whole check
     * is refused while it is set; it lives only in memory, while queued rows persist in the
     * database.
     */
    private static final AtomicBoolean sHasWholeCheck = new AtomicBoolean();
    /**
     * Shared scratch buffer, cleared before each use; every method that uses it is static
     * synchronized, so two calls never fill it at the same time.
     */
    private static final ContentValues VALUES = new ContentValues();

    /**
     * Pass the returned file to enqueue as its token, and delete the file to make later enqueue
     * calls with that token return false.
     */
    public static File createQueuingFile() throws IOException {
        return File.createTempFile(ENQUEUING_FILE_PREFIX, null,
            RootModule.getContext().getCacheDir());
    }

    /**
     * A null token never counts as canceled; any other token is canceled as soon as its file no
     * longer exists, for example after clear() has deleted it.
     */
    public synchronized static boolean isCanceled(File token) {
        return null != token && !token.exists();
    }

    public synchronized static void clear(Context context) {
        // Deleting every token file first makes enqueue calls that still hold those tokens stop;
        // the two tables are then emptied in one transaction.
        File[] aTempFiles = context.getCacheDir()
            .listFiles(f -> f.getName().startsWith(ENQUEUING_FILE_PREFIX));
        if (null != aTempFiles) {
            for (File f : aTempFiles) {
                f.delete();
            }
        }

        SQLiteDatabase db = UpdateServiceDbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("update_queue", null, null);
            db.delete("queued_ncode", null, null);
            db.setTransactionSuccessful();
            // The flag is reset only after both deletes succeed, so a failed delete leaves it set.
            sHasWholeCheck.set(false);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops only rows already marked done and keeps pending work, but empties queued_ncode, so any
     * ncode can be queued again.
     */
    public synchronized static void clearUpdatingQueue() {
        SQLiteDatabase db = UpdateServiceDbHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("update_queue",
                "done_flg = ?",
                new String[] { "1" });
            db.delete("queued_ncode", null, null);
            db.setTransactionSuccessful();
            sHasWholeCheck.set(false);
        } finally {
            db.endTransaction();
        }
    }

    public synchronized static boolean enqueue(final ServiceItem item) {
        return enqueue(item, null);
    }

    /**
     * Returns false for a null item, a canceled token, or a second whole check; otherwise returns
     * true, even when the computed cost is 0 and no row is inserted.
     */
    public synchronized static boolean enqueue(final ServiceItem item, File token) {
        if (null == item) {
            return false;
        }

        if (isCanceled(token)) {
            return false;
        }

        if (item.isWholeCheck() && sHasWholeCheck.get()) {
            return false;
        }

        // The first whole check also queues a ranking update.
        boolean sendRanking = item.isWholeCheck() && !sHasWholeCheck.getAndSet(true);
        SQLiteDatabase db = UpdateServiceDbHelper.getInstance().getWritableDatabase();
        try {
            // The item and its ranking follow-up commit together or not at all.
            db.beginTransaction();
            enqueue(db, item);
            if (sendRanking) {
                final ServiceItem order = new ServiceItem("0",
                    ServiceItem.WorkMode.UpdateRanking);
                // UpdateRanking takes its cost from the item, and only rows with a positive cost
                // are inserted, so cost 1 guarantees the ranking row is written.
                order.setCost(1);
                enqueue(db, order);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    private synchronized static void enqueue(SQLiteDatabase db, final ServiceItem item) {
        // The cost is computed before serializing because, for list modes, getCost also trims the
        // item's list to the ncodes not yet queued, and only that trimmed list is stored in the
        // row.
        long cost = getCost(db, item);
        byte[] itemBytes = getItemBytes(item);

        ContentValues cv = VALUES;
        cv.clear();
        cv.put("mode", item.getWorkMode().name());
        cv.put("item", itemBytes);
        cv.put("priority", item.getPriority());
        cv.put("cost", cost);
        cv.put("whole_flg",
            item.isWholeCheck() ? "1" : "0");
        cv.put("done_flg", "0");
        // The version stamp lets clearOldData delete rows that carry any other value.
        cv.put("item_ver", 4L);
        // A zero cost, for example when every ncode in a FullCheck list is already queued, inserts
        // nothing.
        if (0 < cost) {
            db.insert("update_queue", null, cv);
        }
    }

    /**
     * Loops until it finds a readable item or no pending rows remain, in which case it returns
     * null. A row whose blob is not a ServiceItem triggers a purge of rows with another item_ver,
     * is marked done, and the next row is tried.
     */
    public synchronized static ServiceItem pop() {
        final SQLiteDatabase db = UpdateServiceDbHelper.getInstance().getWritableDatabase();

        ServiceItem item;
        long id;
        do {
            item = null;
            id = -1;
            // Ordered by priority ascending with limit "1", so a lower priority value is served
            // first.
            try (Cursor cursor = db.query(
                "update_queue", null,
                "done_flg != ?",
                new String[] { "1" }, null, null,
                "priority", "1")) {
                if (null != cursor && cursor.moveToFirst()) {
                    final int index_item = cursor.getColumnIndex("item");
                    final int index_id =
                        cursor.getColumnIndex("_id");
                    item = getServiceItem(cursor.getBlob(index_item));
                    id = cursor.getLong(index_id);
                    if (null != item) {
                        item.setId(id);
                    } else {
                        clearOldData(db);
                        // If clearOldData already removed this row, the update changes nothing; if
                        // the row carried the current version, marking it done keeps it from being
                        // picked again, so the loop can end.
                        dequeue(db, id);
                    }
                }
            }
        } while (item == null && -1 != id);
        return item;
    }

    /**
     * Marks the row done rather than deleting it, so its cost moves to the completed share in
     * getTotalCost.
     */
    public synchronized static void dequeue(long id) {
        dequeue(UpdateServiceDbHelper.getInstance().getWritableDatabase(), id);
    }

    private synchronized static void dequeue(SQLiteDatabase db, long id) {
        // -1 is pop's marker for "no row", so nothing is updated.
        if (-1 != id) {
            ContentValues cv = VALUES;
            cv.clear();
            cv.put("done_flg", "1");
            db.update("update_queue", cv,
                "_id = ?", new String[] { String.valueOf(id) });
        }
    }

    /**
     * Flags the given ncodes in queued_ncode with "2" for ForceUpdate and "1" for every other
     * mode, then queues one NotFoundApi item only if none is pending, costing 2 per ncode (three
     * ncodes give 6).
     */
    synchronized static void enqueueForNotFound(final ServiceItem.WorkMode mode,
        final List<String> listNotFound) {
        final SQLiteDatabase db = UpdateServiceDbHelper.getInstance().getWritableDatabase();
        int size = listNotFound.size();
        // Returning on an empty list avoids building "ncode in ()", which SQLite would reject.
        if (0 == size) {
            return;
        }

        // One placeholder per ncode; for three ncodes this yields "?, ?, ?".
        StringBuilder bindArgs = new StringBuilder().append('?');
        for (int i = 1; i < size; ++i) {
            bindArgs.append(", ?");
        }

        ContentValues cv = VALUES;
        cv.clear();
        cv.put("flg",
            ServiceItem.WorkMode.ForceUpdate == mode ? "2" : "1");
        db.update("queued_ncode", cv,
            "ncode in (" + bindArgs + ")",
            listNotFound.toArray(new String[size]));
        try (Cursor c = db.query("update_queue", null,
            "mode = ? and done_flg != ?",
            new String[] { ServiceItem.WorkMode.NotFoundApi.name(), "1" }, null, null,
            "priority", "1")) {
            if (null != c && 0 == c.getCount()) {
                ServiceItem notFound =
                    new ServiceItem("0", ServiceItem.WorkMode.NotFoundApi);
                notFound.setCost(listNotFound.size() * 2L);
                enqueue(db, notFound);
            }
        }
    }

    /**
     * Maps each ncode flagged "1" or "2" to its flag; returns an empty map when no row is flagged.
     */
    synchronized static Map<String, String> getNotFound() {
        final SQLiteDatabase db = UpdateServiceDbHelper.getInstance().getReadableDatabase();
        try (Cursor c = db.query("queued_ncode", null,
            "flg in (?, ?)",
            new String[] { "1", "2" }, null, null, null)) {
            if (null != c && c.moveToFirst()) {
                Map<String, String> mapNotFound = new HashMap<>(c.getCount());
                do {
                    final int index_ncode =
                        c.getColumnIndex("ncode");
                    final int index_flag =
                        c.getColumnIndex("flg");
                    mapNotFound.put(c.getString(index_ncode), c.getString(index_flag));
                } while (c.moveToNext());
                return mapNotFound;
            }
        }
        return Collections.emptyMap();
    }

    private static void clearOldData(SQLiteDatabase db) {
        db.delete("update_queue",
            "item_ver != ?",
            new String[] { String.valueOf(4L) });
    }

    public static boolean hasWholeCheck() {
        return sHasWholeCheck.get();
    }

    private static ServiceItem getServiceItem(byte[] array) {
        // A null or non-ServiceItem result yields null, which pop treats as a stale row.
        Object item = SerializeUtil.fromBytes(array);
        if (item instanceof ServiceItem) {
            return (ServiceItem) item;
        }
        return null;
    }

    private static byte[] getItemBytes(final ServiceItem item) {
        return SerializeUtil.toBytes(item);
    }

    /**
     * The flag selects a priority band, not a done state: true sums rows with priority below
     * PRIORITY_PROCESS_CACHE, false sums those at or above it. The total is done plus pending, and
     * current is done; for example, done rows costing 4 and pending rows costing 6 give a total of
     * 10 and a current of 4.
     */
    public synchronized static UpdateStatus getTotalCost(UpdateStatus status,
        boolean done) {
        SQLiteDatabase db = UpdateServiceDbHelper.getInstance().getWritableDatabase();
        if (null == status) {
            status = new UpdateStatus();
        }
        // If the first query yields no row, the status's previous current value is reused as the
        // done cost.
        long doneCost = status.getCurrent();
        Cursor c = null;
        try {
            c = db.query("update_queue",
                new String[] { "sum(cost) cost" },
                done ? "done_flg = 1 and priority < " + ServiceItem.PRIORITY_PROCESS_CACHE
                    : "done_flg = 1 and priority >= " + ServiceItem.PRIORITY_PROCESS_CACHE,
                null, null, null, null);
            if (null != c && c.moveToFirst()) {
                final int index = c.getColumnIndex("cost");
                doneCost = c.getLong(index);
            }
        } finally {
            SqlUtility.close(c);
        }

        long notDoneCost = 0;
        try {
            c = db.query("update_queue",
                new String[] { "sum(cost) cost" },
                done ? "done_flg != 1 and priority < " + ServiceItem.PRIORITY_PROCESS_CACHE
                    : "done_flg != 1 and priority >= " + ServiceItem.PRIORITY_PROCESS_CACHE,
                null, null, null, null);
            if (null != c && c.moveToFirst()) {
                final int index = c.getColumnIndex("cost");
                notDoneCost = c.getLong(index);
            }
        } finally {
            SqlUtility.close(c);
        }

        status.setTotal(notDoneCost + doneCost);
        status.setCurrent(doneCost);
        return status;
    }

    /**
     * For list modes the cost is 2 per ncode not yet in queued_ncode, and each such ncode is
     * recorded there at once, so a duplicate within the same list counts once. For example, [a, b,
     * a] with a already queued keeps only [b] at cost 2. Modes that carry a preset cost use it,
     * and any other mode costs 0, so it is never inserted.
     */
    private static long getCost(SQLiteDatabase db, ServiceItem item) {
        long cost;
        switch (item.getWorkMode()) {
        case FullCheck:
        case Import:
        case ForceUpdate:
            Cursor c = null;
            cost = 0;
            List<String> dbList = new ArrayList<>();
            for (final String ncode : item.getListBeans()) {
                try {
                    final String[] arg = new String[] { ncode };
                    c = db.query("queued_ncode", null,
                        "ncode = ?",
                        arg, null, null, null);
                    // With a null cursor the ncode is skipped, neither counted nor recorded.
                    if (null != c && !c.moveToFirst()) {
                        dbList.add(ncode);
                        cost += 2;
                        db.execSQL(SQL_INSERT_QUEUE, arg);
                    }
                } finally {
                    SqlUtility.close(c);
                }
            }
            item.setListBeans(dbList);
            break;

        case UpdateRanking:
        case MakeCacheDownload:
        case MakeCacheDelete:
        case DeleteCache:
        case DownloadCache:
        case NotFoundApi:
            cost = item.getCost();
            break;

        default:
            cost = 0;
        }

        return cost;
    }
}
