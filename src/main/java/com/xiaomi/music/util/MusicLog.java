/*
 * Forwards each log call to android.util.Log with the same tag, message, throwable and level, so
 * callers depend on this one class.
 */
package com.xiaomi.music.util;

import android.util.Log;

/**
 * The library's log, over android.util.Log. p() logs timings ("perf") at debug level.
 */
public final class MusicLog {

    private MusicLog() {
    }

    /**
     * None of the writing methods here consult this check, so they build and pass on a message
     * whatever it returns.
     */
    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * The fixed prefix marks timing lines: p(tag, "scan 40ms") logs "perf: scan 40ms" under the
     * same tag.
     */
    public static void p(String tag, String msg) {
        Log.d(tag, "perf: " + msg);
    }
}
