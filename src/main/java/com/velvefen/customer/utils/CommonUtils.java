package com.velvefen.customer.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.velvefen.customer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device and app facts for the log events, and the debug tag log.
 */
public class CommonUtils {
    /**
     * Keeps the application context, so no screen is held; init must run before any other method.
     */
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static String getDeviceId() {
        // ANDROID_ID differs per app signing key and per user on newer Android versions.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneVersion() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** The OEM code this build is made for. */
    public static String getAppFlag() {
        return context.getString(R.string.oem);
    }

    /** Package, version name and version code. */
    public static String getAppInfo() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.packageName + " " + info.versionName + "(" + info.versionCode + ")";
        } catch (Exception e) {
            // If the package info can't be read, only the package name is returned.
            return context.getPackageName();
        }
    }

    public static String getTime() {
        // A new formatter on each call because SimpleDateFormat is not thread-safe. The fixed
        // locale keeps the text the same in any device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** Today as yyyy-MM-dd: the day a log event belongs to. */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    public static void tag(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
