/*
 * Database helpers: quiet closing of cursors and statements, escaping for LIKE patterns, required
 * column lookup, and running a unit of work as a transaction. Transactions go through the content
 * resolver, by inserting into the SqlProvider transaction URIs for begin, commit and end, rather
 * than through a database object held here.
 */
package com.ralvevo.naroureader.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.SqlProvider;

public class SqlUtility {
    private static final String TAG = "SqlUtility";

    public static void close(@Nullable final Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                // Close errors are swallowed, so these helpers can be called from finally blocks
                // without hiding an earlier exception.
                cursor.close();
            } catch (final Exception e) {
                // close error is ignored
            }
        }
    }

    public static void close(@Nullable final SQLiteStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (final Exception e) {
                // close error is ignored
            }
        }
    }

    public static String escape(@NonNull final String cond) {
        // "$" must be doubled first; otherwise the escape characters added for "%" and "_" would
        // be doubled too. "50%_$" becomes "50$%$_$$". The LIKE that uses the result needs ESCAPE
        // '$'.
        return cond.replace("$", "$$").replace("%", "$%").replace("_", "$_");
    }

    public static int requireIndex(final Cursor cursor, final String name) {
        int i;
        // getColumnIndex returns -1 for an unknown column; this turns that into an exception that
        // names the column.
        if ((i = cursor.getColumnIndex(name)) < 0)
            throw new IndexOutOfBoundsException("no column found: " + name);
        return i;
    }

    public static boolean transaction(Transaction transaction) {
        boolean result = false;
        beginTransaction();
        try {
            // Commits only when process() returns true; end is sent in every case, even when
            // process() throws, and in that case the exception propagates without a commit.
            if (result = transaction.process()) {
                commit();
            }
        } finally {
            endTransaction();
        }
        return result;
    }

    private static void beginTransaction() {
        final Uri beginTransactionUri =
                SqlProvider.Contract.Transaction.toUri(SqlProvider.Transaction.Begin);
        final ContentResolver resolver = RootModule.getContext().getContentResolver();
        resolver.insert(beginTransactionUri, null);
    }

    private static void endTransaction() {
        final Uri endTransactionUri =
                SqlProvider.Contract.Transaction.toUri(SqlProvider.Transaction.End);
        final ContentResolver resolver = RootModule.getContext().getContentResolver();
        resolver.insert(endTransactionUri, null);
    }

    private static void commit() {
        final Uri commitUri =
                SqlProvider.Contract.Transaction.toUri(SqlProvider.Transaction.Commit);
        final ContentResolver resolver = RootModule.getContext().getContentResolver();
        resolver.insert(commitUri, null);
    }

    public interface Transaction {
        boolean process();
    }
}
