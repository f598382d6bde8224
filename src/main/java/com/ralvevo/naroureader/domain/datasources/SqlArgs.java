/*
 * Holds reusable argument bundles for insert, select, update and delete calls, each kind kept in
 * its own synchronized pool. obtain takes a pooled instance or makes a new one, and callers then
 * fill the public fields. recycle, which close also runs so try-with-resources works, resets every
 * field and returns the instance to its pool.
 */
package com.ralvevo.naroureader.domain.datasources;

import android.content.ContentValues;
import android.net.Uri;

import androidx.core.util.Pools;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class SqlArgs {
    private SqlArgs() {
    }

    public static class Update extends Base {
        /**
         * Holds at most one idle Update; when the pool is full, release drops the extra instance.
         */
        private static final Pools.SynchronizedPool<Update> sPool = new Pools.SynchronizedPool<>(1);
        public ContentValues values = new ContentValues();
        public String where = null;

        private Update() {
        }

        public static Update obtain() {
            Update args = sPool.acquire();
            return (args == null) ? new Update() : args;
        }

        /**
         * After recycle, obtain may hand this instance to another caller, so it must not be used
         * again; releasing an instance that is already in the pool makes the pool throw.
         */
        @Override
        public void recycle() {
            uri = null;
            values.clear();
            where = null;
            selectionArgs.clear();
            sPool.release(this);
        }
    }

    public static class Select extends Base {
        /**
         * Select keeps up to five idle instances, more than the other kinds.
         */
        private static final Pools.SynchronizedPool<Select> sPool = new Pools.SynchronizedPool<>(5);
        public String[] columns = null;
        public String selection = null;
        public String orderBy = null;

        private Select() {
        }

        public static Select obtain() {
            Select args = sPool.acquire();
            return (args == null) ? new Select() : args;
        }

        @Override
        public void recycle() {
            uri = null;
            columns = null;
            selection = null;
            orderBy = null;
            selectionArgs.clear();
            sPool.release(this);
        }
    }

    public static class Insert extends Base {
        private static final Pools.SynchronizedPool<Insert> sPool = new Pools.SynchronizedPool<>(1);
        public ContentValues values = new ContentValues();

        private Insert() {
        }

        public static Insert obtain() {
            Insert args = sPool.acquire();
            return (args == null) ? new Insert() : args;
        }

        @Override
        public void recycle() {
            uri = null;
            values.clear();
            selectionArgs.clear();
            sPool.release(this);
        }
    }

    public static class Delete extends Base {
        private static final Pools.SynchronizedPool<Delete> sPool = new Pools.SynchronizedPool<>(1);
        public String where = null;

        private Delete() {
        }

        public static Delete obtain() {
            Delete args = sPool.acquire();
            return (args == null) ? new Delete() : args;
        }

        @Override
        public void recycle() {
            uri = null;
            where = null;
            selectionArgs.clear();
            sPool.release(this);
        }
    }

    /**
     * Shared by all four kinds: the argument list and the target URI; its private constructor
     * leaves the nested classes as the only subclasses.
     */
    abstract static class Base implements Closeable {
        /**
         * Values in placeholder order, of any object type; getSelectionArgs converts them to
         * strings.
         */
        public final List<Object> selectionArgs = new ArrayList<>();
        public Uri uri = null;

        private Base() {
        }

        public String[] getSelectionArgs() {
            // Returns null rather than an empty array when there are no arguments.
            if (selectionArgs.isEmpty()) {
                return null;
            }
            List<String> args = new ArrayList<>();
            for (Object arg : selectionArgs) {
                // null elements become empty strings, so [2, null, "n1"] gives {"2", "", "n1"}.
                args.add(arg != null ? arg.toString() : "");
            }
            String[] a = new String[args.size()];
            args.toArray(a);
            return a;
        }

        public abstract void recycle();

        @Override
        public void close() {
            recycle();
        }
    }
}
