/*
 * Serializes work on named resources, such as cache files, by handing every caller of one name the
 * same reentrant lock from a static map. Each caller counts in users while it holds or waits, so
 * every lock call must be paired with close, directly or by try-with-resources.
 */
package com.ralvevo.naroureader.utils;

import androidx.core.util.Supplier;

import com.ralvevo.naroureader.utils.cache.CacheFile;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class Lock extends ReentrantLock implements Closeable {

    private static final Map<String, Lock> mCacheLockState = new ConcurrentHashMap<>();
    private String filename;
    private int users;

    public static <T> T lock(CacheFile cacheFile, Supplier<T> callback) {
        try (Lock lock = lock(cacheFile.getLockName())) {
            return callback.get();
        }
    }

    public static Lock lock(String name) {
        Lock lock;

        synchronized (mCacheLockState) {
            lock = mCacheLockState.get(name);
            if (lock == null) {
                lock = new Lock();
                mCacheLockState.put(name, lock);
            }
            lock.users++;
        }
        lock.filename = name;
        // Blocking happens after the map's monitor is released, so a thread waiting here does not
        // stop the holder from reaching close.
        lock.lock();

        return lock;
    }

    public static boolean isLocked(String name) {
        synchronized (mCacheLockState) {
            Lock lock = mCacheLockState.get(name);
            return lock != null && lock.isLocked();
        }
    }

    public void close() {
        synchronized (mCacheLockState) {
            // The entry is removed only when no other thread holds or waits for this lock.
            if (--users == 0) {
                mCacheLockState.remove(filename);
            }
        }
        unlock();
    }
}
