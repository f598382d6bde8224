/*
 * Exposes the app database through a ContentProvider whose URIs come from Contract: the path names
 * a Contract constant, the fragment names the table, and query parameters carry the notify flag, a
 * conflict algorithm and extra path segments. query, insert, update and delete run directly on
 * DbOpenHelper's shared database. When notify is true and rows changed, they announce the change
 * on the constant's notification path. insert also serves as a command channel for transaction
 * control and for backup or restore. applyBatch runs a batch in one transaction and notifies each
 * distinct path once.
 */
package com.ralvevo.naroureader.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SqlProvider extends ContentProvider {

    private static final String EXTRA_PATH = "extra";
    private static final String EXTRA_CONFLICT_FLG = "conflict";
    private static final String EXTRA_NOTIFY = "notify";

    private static String sAuthority;
    private static String sUriBase;

    private SQLiteDatabase getWritableDatabase() {
        return DbOpenHelper.getInstance().getWritableDatabase();
    }

    private SQLiteDatabase getReadableDatabase() {
        return DbOpenHelper.getInstance().getReadableDatabase();
    }

    public static String getAuthority() {
        if (null == sAuthority) {
            sAuthority = RootModule.getContext().getString(R.string.database_provider_authorities);
        }
        return sAuthority;
    }

    private static String getUriBase() {
        if (null == sUriBase) {
            // Ends with "/" so that Contract names and notify paths can be appended directly.
            sUriBase = "content://" + getAuthority() + "/";
        }
        return sUriBase;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        // For Contract.List.toUri("t"), the path is /List, the table is t, notify is true and the
        // notification path is list.
        final String table = uri.getFragment();
        // Contract.notificationUri throws when the path is not exactly "/" followed by a Contract
        // name, so such URIs fail before any query runs.
        final Uri notificationUri = Contract.notificationUri(uri);
        // A missing notify parameter parses as false, so URIs from builder() never register for
        // change notification.
        final boolean notify = Boolean.parseBoolean(uri.getQueryParameter(EXTRA_NOTIFY));

        Cursor cursor = getReadableDatabase().query(
                table,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        Context context = getContext();
        if (notify && null != cursor && null != context) {
            cursor.setNotificationUri(context.getContentResolver(), notificationUri);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Transaction and DataManage URIs are commands, handled before any table work, and they
        // never insert a row.
        Contract contract = Contract.valueOf(uri);
        if (Contract.Transaction == contract) {
            return transaction(uri);
        } else if (Contract.DataManage == contract) {
            return dataManage(uri);
        }
        final String table = uri.getFragment();
        final boolean notify = Boolean.parseBoolean(uri.getQueryParameter(EXTRA_NOTIFY));
        SQLiteDatabase database = getWritableDatabase();
        String conflict = uri.getQueryParameter(EXTRA_CONFLICT_FLG);
        // A digits-only conflict parameter, added by UriBuilder.conflictFlag, is passed to
        // insertWithOnConflict as the SQLiteDatabase conflict algorithm; without one, a plain
        // insert runs.
        long Id = (
                null != conflict
                        && TextUtils.isDigitsOnly(conflict))
                ? database.insertWithOnConflict(
                table,
                null,
                values,
                Integer.parseInt(conflict))
                : database.insert(
                table,
                null,
                values);
        final Uri notificationUri = contract.toNotificationUri(uri);
        final Context context = getContext();
        // insert returns -1 on failure, so a failed insert notifies no one.
        if (notify && -1 != Id && null != context) {
            context.getContentResolver().notifyChange(notificationUri, null);
        }
        // The row id becomes a segment under the notify path: Contract.List with id 5 gives a URI
        // ending in /list/5, and a failed insert gives one ending in /list/-1.
        return contract.toNotificationUri(String.valueOf(Id));
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        final String table = uri.getFragment();
        final Uri notificationUri = Contract.notificationUri(uri);
        final boolean notify = Boolean.parseBoolean(uri.getQueryParameter(EXTRA_NOTIFY));
        SQLiteDatabase database = getWritableDatabase();
        int count = database.delete(
                table,
                selection,
                selectionArgs);
        Context context = getContext();
        if (notify && count > 0 && null != context) {
            context.getContentResolver().notifyChange(notificationUri, null);
        }
        return count;
    }

    private Uri transaction(Uri uri) {
        // The fragment names the command, for example Begin from
        // Contract.Transaction.toUri(Transaction.Begin). Callers send Begin, then Commit if the
        // work succeeded, then End, because End rolls back a transaction that was never marked
        // successful.
        @NonNull Transaction flag = Transaction.valueOf(uri.getFragment());
        SQLiteDatabase database = getWritableDatabase();
        switch (flag) {
            case Begin:
                database.beginTransactionNonExclusive();
                break;
            case End:
                database.endTransaction();
                break;
            case Commit:
                database.setTransactionSuccessful();
                break;
        }
        return null;
    }

    private Uri dataManage(Uri uri) {
        final Context context = getContext();
        if (null == context)
            return null;

        int result = 0;
        @NonNull DataManage dm = DataManage.valueOf(uri.getFragment());
        // getUriBuilder encodes each extra before it becomes a query parameter, so one decode
        // beyond getQueryParameter's own recovers the target URI.
        Uri path = Uri.parse(Uri.decode(uri.getQueryParameter(EXTRA_PATH)));
        // The helper is disposed, and the backup or restore runs, while the DbOpenHelper class
        // lock is held.
        synchronized (DbOpenHelper.class) {
            DbOpenHelper.dispose();
            switch (dm) {
                case Backup:
                    result = DbOpenHelper.backup(context, path);
                    break;
                case Restore:
                    result = DbOpenHelper.restore(context, path);
                    // After a restore, observers of the list path are told to reload.
                    context.getContentResolver().notifyChange(Contract.List.toNotificationUri(), null);
                    break;
            }
        }
        // The result code comes back as the last path segment, so a result of 0 gives a URI ending
        // in /data/0.
        return Contract.DataManage.toNotificationUri(String.valueOf(result));
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        final String table = uri.getFragment();
        final boolean notify = Boolean.parseBoolean(uri.getQueryParameter(EXTRA_NOTIFY));
        SQLiteDatabase database = getWritableDatabase();
        int count = database.update(
                table,
                values,
                selection,
                selectionArgs);
        Context context = getContext();
        if (notify && count > 0 && null != context) {
            final Uri notificationUri = Contract.notificationUri(uri);
            context.getContentResolver().notifyChange(notificationUri, null);
        }
        return count;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase database = getWritableDatabase();
        // Every operation of super.applyBatch runs inside this one transaction, so an exception
        // from any of them skips setTransactionSuccessful and endTransaction rolls the whole batch
        // back.
        database.beginTransactionNonExclusive();
        try {
            Set<String> notificationUris = new HashSet<>();
            // Notification URIs are gathered as strings in a set before anything is applied, so
            // operations on the same path notify once, and a URI with an unknown Contract throws
            // before any operation runs.
            for (ContentProviderOperation operation : operations) {
                Uri uri = operation.getUri();
                Uri notificationUri = Contract.valueOf(uri).toNotificationUri(uri);
                notificationUris.add(notificationUri.toString());
            }
            ContentProviderResult[] results = super.applyBatch(operations);
            Context context = getContext();
            Iterator<String> iterator = notificationUris.iterator();
            if (null != context) {
                while (iterator.hasNext()) {
                    Uri uri = Uri.parse(iterator.next());
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Lets toUri(ExtraProcess) accept either command enum; the constant's name becomes the
     * fragment.
     */
    public interface ExtraProcess {
    }

    public enum Transaction implements ExtraProcess {
        Begin, End, Commit,
    }

    public enum DataManage implements ExtraProcess {
        Backup, Restore
    }

    /**
     * Each constant's name is its provider path, and notifyPath is where its changes are
     * announced; Novel, Tag and TagMaster notify under list.
     */
    public enum Contract {
        List("list"),
        Novel("list/novel"),
        Filter("filter"),
        Tag("list/tags"),
        TagMaster("list/tag"),
        Bookmark("bookmark"),
        NovelDetail("novel/detail"),
        Suggest("suggest"),
        Transaction("transaction"),
        ListFts("list_fts"),
        Keyword("keyword"),
        FavoriteWriter("favorite_writer"),
        Excluded("excluded"),
        WatchList("watch"),
        KeyValue("kv"),
        DataManage("data");

        final String notifyPath;

        Contract(String mNotifyPath) {
            this.notifyPath = mNotifyPath;
        }

        public static Contract valueOf(Uri uri) {
            String path = uri.getPath();
            // Drops the leading "/"; a null path passes null to Enum.valueOf, which throws
            // NullPointerException.
            return Contract.valueOf(null != path ? path.substring(1) : null);
        }

        public static Uri notificationUri(@NonNull Uri uri) {
            return Contract.valueOf(uri).toNotificationUri(uri);
        }

        /**
         * Extras are encoded and joined with "/" into one extra query parameter, so the extras 3
         * and "a b" give 3/a%20b.
         */
        private Uri.Builder getUriBuilder(@NonNull String table, @Nullable Object... extras) {
            Uri.Builder uriBuilder = Uri.parse(getUriBase() + this.name()).buildUpon();
            if (null != extras && 0 < extras.length) {
                StringBuilder extraPath = new StringBuilder();
                for (Object e : extras) {
                    extraPath.append("/").append(Uri.encode(e.toString()));
                }
                uriBuilder.appendQueryParameter(EXTRA_PATH, extraPath.substring(1));
            }
            return uriBuilder.fragment(table);
        }

        public Uri toUriWithoutNotify(@NonNull String table, @Nullable Object... extras) {
            Uri.Builder uriBuilder = getUriBuilder(table, extras);
            uriBuilder.appendQueryParameter(EXTRA_NOTIFY, String.valueOf(false));
            return uriBuilder.build();
        }

        public UriBuilder withoutNotifyBuilder(@NonNull String table, @Nullable Object... extras) {
            Uri.Builder uriBuilder = getUriBuilder(table, extras);
            uriBuilder.appendQueryParameter(EXTRA_NOTIFY, String.valueOf(false));
            return new UriBuilder(uriBuilder);
        }

        public Uri toUri(@NonNull Object table, @Nullable Object... extras) {
            Uri.Builder uriBuilder = getUriBuilder(table.toString(), extras);
            uriBuilder.appendQueryParameter(EXTRA_NOTIFY, String.valueOf(true));
            return uriBuilder.build();
        }

        /**
         * Adds no notify parameter, which the provider reads as false.
         */
        public UriBuilder builder(@NonNull String table, @Nullable Object... extras) {
            return new UriBuilder(getUriBuilder(table, extras));
        }


        public Uri toUri(@NonNull ExtraProcess process) {
            // The constant's name, such as Begin, goes through toUri(Object), so the URI carries
            // notify=true.
            return toUri(process.toString());
        }

        public Uri toNotificationUri() {
            return Uri.parse(getUriBase() + notifyPath);
        }

        /**
         * Moves the extra segments from the query parameter back onto the notify path, so
         * Contract.List.toUri("t", 5) maps to a URI ending in /list/5.
         */
        public Uri toNotificationUri(@NonNull Uri uri) {
            String rawPath = uri.getQueryParameter(EXTRA_PATH);
            Uri.Builder builder = toNotificationUri().buildUpon();
            if (null!= rawPath) {
                for (String pathSegment : Uri.parse(rawPath).getPathSegments()) {
                    builder.appendPath(pathSegment);
                }
            }
            return builder.build();
        }

        public Uri toNotificationUri(String... extraPaths) {
            Uri.Builder builder = toNotificationUri().buildUpon();
            if (null != extraPaths) {
                for (String i : extraPaths) {
                    builder.appendPath(i);
                }
            }
            return builder.build();
        }
    }

    public static class UriBuilder {
        private final Uri.Builder builder;

        UriBuilder(Uri.Builder builder) {
            this.builder = builder;
        }

        public UriBuilder conflictFlag(int conflictFlg) {
            builder.appendQueryParameter(EXTRA_CONFLICT_FLG, String.valueOf(conflictFlg));
            return this;
        }

        public UriBuilder withoutNotify() {
            builder.appendQueryParameter(EXTRA_NOTIFY, String.valueOf(false));
            return this;
        }

        public Uri build() {
            return builder.build();
        }
    }
}
