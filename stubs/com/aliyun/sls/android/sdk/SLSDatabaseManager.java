package com.aliyun.sls.android.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Replacement for the Aliyun log service's local database manager (not served): setupDB makes the
 * local database where logs wait before they are sent.
 */
public class SLSDatabaseManager {
    private static final SLSDatabaseManager INSTANCE = new SLSDatabaseManager();

    public static SLSDatabaseManager getInstance() {
        return INSTANCE;
    }

    public void setupDB(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("sls_log.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT,"
                + " project TEXT, logstore TEXT, content TEXT, timestamp INTEGER)");
        db.close();
    }
}
