package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush client (not served; the push service itself is not rebuilt). It keeps a
 * registration id and the tags it is given in its own preferences ("jpush"); pushes reach the
 * app's receiver as cn.jpush.android.intent.* broadcasts.
 */
public class JPushInterface {
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /** Registers once: a new registration id is broadcast to the app, as the service does. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains("registration_id")) {
            return;
        }
        String regId = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("registration_id", regId).apply();
        log("registered " + regId);
        context.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION")
                .setPackage(context.getPackageName())
                .putExtra("cn.jpush.android.REGISTRATION_ID", regId));
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        // Tags are only stored locally here; the real client sends them to the push server and
        // reports the result asynchronously.
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        log("setTags " + sequence + " " + tags);
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove("tags").apply();
        log("cleanTags " + sequence);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    private static void log(String message) {
        if (debug) {
            Log.d("JPush", message);
        }
    }
}
