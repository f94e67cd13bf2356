/*
 * Each button builds a system settings intent for this package and passes it to open.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.velvefen.customer.R;

/**
 * Phone setup that the app needs to take orders: this app's settings page (notifications,
 * auto-start) and the battery optimisation whitelist.
 */
public class PhoneSetUpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_set_up);
        findViewById(R.id.app_settings_btn).setOnClickListener(v -> open(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))));
        findViewById(R.id.battery_btn).setOnClickListener(v -> open(
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))));
    }

    /**
     * If the settings screen fails to start, for example because no activity handles the action,
     * the exception is logged and the tap does nothing, so the screen does not crash.
     */
    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
