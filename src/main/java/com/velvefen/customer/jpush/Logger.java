/*
 * Wraps android.util.Log behind one compile-time switch; with LOG_ENABLE false, every level drops
 * its message, and d also drops empty messages when logging is on.
 */
package com.velvefen.customer.jpush;

import android.util.Log;

public class Logger {

    /**
     * Set to true to forward all five levels to Log.
     */
    private static final boolean LOG_ENABLE = false;

    public static void d(String tag, String msg) {
        if (LOG_ENABLE && !msg.isEmpty()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLE) {
            Log.w(tag, msg);
        }
    }
}
