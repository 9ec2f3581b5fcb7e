/*
 * Wraps android.util.Log in static methods that do nothing while the public enabled flag is false.
 * info, error, debug and warn go through a private log that splits long messages into chunks; the
 * other two-argument methods forward to those four, and the exception methods forward to
 * printStackTrace. The three-argument error bypasses the splitting and passes the throwable
 * straight to Log.e.
 */
package com.brarinix.zoemob.api.util;

import android.util.Log;

public final class Logger {

    /**
     * Read on every call without synchronization; setting it to false silences every method of
     * this class, stack traces included.
     */
    public static boolean enabled = true;

    /**
     * Turns on the developer tools and the extra debug output.
     */
    public static boolean debugEnabled = false;

    public static void info(String TAG, String message) {
        if (!enabled) return;

        log("i", TAG, message);
    }

    public static void error(String TAG, String message) {
        if (!enabled) return;

        log("e", TAG, message);
    }

    public static void debug(String TAG, String message) {
        if (!enabled) return;

        log("d", TAG, message);
    }

    public static void warn(String TAG, String message) {
        if (!enabled) return;

        log("w", TAG, message);
    }

    /**
     * This is an overload of the private three-argument log: with two arguments it logs at debug
     * level, not at info level.
     */
    public static void log(String TAG, String message) {
        debug(TAG, message);
    }

    public static void logDebug(String TAG, String message) {
        debug(TAG, message);
    }

    public static void logInfo(String TAG, String message) {
        info(TAG, message);
    }

    public static void logWarning(String TAG, String message) {
        warn(TAG, message);
    }

    public static void warning(String TAG, String message) {
        warn(TAG, message);
    }

    public static void logError(String TAG, String message) {
        error(TAG, message);
    }

    public static void logException(Exception e) {
        printStackTrace(e);
    }

    public static void exception(Exception e) {
        printStackTrace(e);
    }

    /**
     * Unlike the two-argument error, this method passes the message whole to Log.e, with no
     * chunking, together with the exception's stack trace.
     */
    public static void error(String TAG, String messsage, Exception e) {
        if (!enabled) return;

        Log.e(TAG, messsage, e);
    }

    /**
     * Logs the message in chunks of at most 2000 characters, for really large messages.
     */
    private static void log(String type, String TAG, String message) {
        int maxLogSize = 2000;
        // For a 4500-character message, 4500 / 2000 = 2, so i runs from 0 to 2 and logs the ranges
        // 0–2000, 2000–4000 and 4000–4500. An empty message still logs one empty chunk, and a null
        // message throws NullPointerException here.
        for (int i = 0; i <= message.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i+1) * maxLogSize;
            end = end > message.length() ? message.length() : end;

            // A type other than i, e, d, v or w logs nothing; the public methods pass only i, e, d
            // and w, so the v branch is reached by none of them.
            if (type.equals("i")) {
                Log.i(TAG, message.substring(start, end));
            } else if (type.equals("e")) {
                Log.e(TAG, message.substring(start, end));
            } else if (type.equals("d")) {
                Log.d(TAG, message.substring(start, end));
            } else if (type.equals("v")) {
                Log.v(TAG, message.substring(start, end));
            } else if (type.equals("w")){
                Log.w(TAG, message.substring(start, end));
            }

        }
    }

    /**
     * Output goes to standard error through Throwable.printStackTrace instead of through Log, so
     * it carries no tag or level.
     */
    public static void printStackTrace(Exception e) {
        if (!enabled) return;

        e.printStackTrace();
    }
}
