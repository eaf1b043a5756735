/*
 * Writes every SDK message to android.util.Log under one tag at debug, info, warn or error level.
 * The short and alternative names (d, i, w, e, log, logFormat, logError) each forward to one of
 * those four levels.
 */
package jp.lanrador.util;

import android.util.Log;

/**
 * The SDK's log output, written to {@link Log} under one tag.
 */
public class Logger {
    private static final String TAG = "LANRADOR-SDK";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg, Throwable tr) {
        Log.d(TAG, msg, tr);
    }

    /**
     * String.format runs before logging, so arguments that don't fit the format throw instead of
     * logging.
     */
    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg, Throwable tr) {
        Log.i(TAG, msg, tr);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void w(String msg, Throwable tr) {
        warn(msg, tr);
    }

    public static void e(String msg, Throwable tr) {
        error(msg, tr);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void log(String format, Object... args) {
        debug(format, args);
    }

    /**
     * The arguments are formatted first, and the throwable is attached to the resulting debug
     * message.
     */
    public static void log(String format, Throwable tr, Object... args) {
        debug(String.format(format, args), tr);
    }

    /**
     * Despite the name, the message is logged as given, without formatting.
     */
    public static void logFormat(String msg) {
        debug(msg);
    }

    public static void logError(String msg, Throwable tr) {
        error(msg, tr);
    }
}
