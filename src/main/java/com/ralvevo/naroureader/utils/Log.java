/*
 * Sends every log call to Android logcat and, when marker files exist in the app's root directory,
 * also appends it to text files there. Every level goes to debug.log when log_on_debug exists, and
 * e also goes to error.log when log_on exists. The File objects are built lazily from RootModule's
 * context and kept in static fields. The markers' existence is checked on every call, so creating
 * or deleting one takes effect at once.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.settings.GS;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

@SuppressWarnings("unused")
public final class Log {

    private static File errorLogOn;
    private static File debugLogOn;
    private static File debugLogFile;
    private static File errorLogFile;

    /**
     * Returns null without caching while RootModule has no context, so a later call retries. Once
     * built, the File is kept and getRootDir is not asked again. The other three getters work the
     * same way.
     */
    public static File errorLogOn() {
        if (errorLogOn == null) {
            Context context = RootModule.getContext();
            if (context == null) {
                return null;
            }
            File majic = GS.gs(context).getRootDir();
            errorLogOn = new File(majic, "log_on");
        }
        return errorLogOn;
    }

    public static File debugLogOn() {
        if (debugLogOn == null) {
            Context context = RootModule.getContext();
            if (context == null) {
                return null;
            }
            File majic = GS.gs(context).getRootDir();
            debugLogOn = new File(majic, "log_on_debug");
        }
        return debugLogOn;
    }

    /**
     * File logging is switched on only by the marker file's presence, and a null from errorLogOn,
     * meaning no context yet, counts as off.
     */
    private static boolean isErrorLogOn() {
        File file = errorLogOn();
        return file != null && file.exists();
    }

    private static boolean isDebugLogOn() {
        File file = debugLogOn();
        return file != null && file.exists();
    }

    public static File debugLogFile() {
        if (debugLogFile == null) {
            Context context = RootModule.getContext();
            if (context == null) {
                return null;
            }
            File majic = GS.gs(context).getRootDir();
            debugLogFile = new File(majic, "debug.log");
        }
        return debugLogFile;
    }

    public static File errorLogFile() {
        if (errorLogFile == null) {
            Context context = RootModule.getContext();
            if (context == null) {
                return null;
            }
            File majic = GS.gs(context).getRootDir();
            errorLogFile = new File(majic, "error.log");
        }
        return errorLogFile;
    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable e) {
        android.util.Log.v(tag, msg, e);
        if (isDebugLogOn()) {
            println(debugLogFile(), tag, msg, e);
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable e) {
        android.util.Log.d(tag, msg, e);
        if (isDebugLogOn()) {
            println(debugLogFile(), tag, msg, e);
        }
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable e) {
        android.util.Log.i(tag, msg, e);
        if (isDebugLogOn()) {
            println(debugLogFile(), tag, msg, e);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable e) {
        android.util.Log.w(tag, msg, e);
        if (isDebugLogOn()) {
            println(debugLogFile(), tag, msg, e);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    /**
     * This is the only level that can reach error.log. With both markers present, one call writes
     * the same entry to both files.
     */
    public static void e(String tag, String msg, Throwable e) {
        android.util.Log.e(tag, msg, e);
        if (isDebugLogOn()) {
            println(debugLogFile(), tag, msg, e);
        }
        if (isErrorLogOn()) {
            println(errorLogFile(), tag, msg, e);
        }
    }

    /**
     * Opens the file in append mode and closes it on every call. A throwable's stack trace is
     * joined after a newline, so one entry can span several lines. Write failures go only to
     * logcat and never reach the caller.
     */
    private static void println(File log, String tag, String msg, Throwable e) {
        if (e != null) {
            msg += '\n' + android.util.Log.getStackTraceString(e);
        }
        try (Writer writer = new FileWriter(log, true)) {
            // The entry is the formatted current time, the tag and the message, ending with a
            // newline.
            writer.append(DateUtil.getDateString("yyyy-MM-dd kk:mm:ss ", DateUtil.getNow())).append(" ")
                    .append(tag).append(" ").append(msg).append("\n");
        } catch (IOException ex) {
            android.util.Log.d("Log", "log error", ex);
        }
    }
}
