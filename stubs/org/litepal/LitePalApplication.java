package org.litepal;

import android.app.Application;

/**
 * Replacement for LitePal's application class (LitePal is not served): it hands the application
 * context to the LitePal replacement, which keeps its tables in Android's SQLite.
 */
public class LitePalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.context = getApplicationContext();
    }
}
