package com.brilavan.core.common.utils;

import android.util.Log;

/** The app framework's log wrappers over android.util.Log. */
public class LogUtil {
    public static void i(String tag, String msg) {
        // String.valueOf turns a null message into "null", because Log rejects a null message.
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
