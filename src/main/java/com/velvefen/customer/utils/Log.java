package com.velvefen.customer.utils;

/**
 * The app's own log: d for progress, e for failures.
 */
public class Log {
    private static final String TAG = "velvefen";

    public static void d(String msg) {
        // String.valueOf makes a null message log as "null"; android.util.Log would throw on null.
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
