/*
 * Turns the level and scale extras into a whole-number percent string.
 */
package com.velvefen.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.velvefen.customer.app.MyApplication;

/** Keeps MyApplication.batteryLevel (percent) current, so log events carry it. */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (-1) or a zero scale keeps the old value. A level of 45 out of 50 gives
        // 45*100/50 = "90%".
        if (level >= 0 && scale > 0) {
            MyApplication.batteryLevel = level * 100 / scale + "%";
        }
    }
}
