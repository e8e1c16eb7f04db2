// Stand-in for the host library's logger, onto android.util.Log.
package com.pushwoosh.internal.utils;

import android.util.Log;

public class PWLog {
    public static void error(String msg) {
        Log.e("Pushwoosh", msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void noise(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }
}
