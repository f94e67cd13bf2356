package com.velvefen.customer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.velvefen.customer.R;
import com.velvefen.customer.utils.Global;

/**
 * Runs while the main screen is open and keeps the app in the foreground with an ongoing
 * notification, so orders still arrive in the background.
 */
public class Notifiservice extends Service {
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = builder(this)
                .setContentTitle(Global.appName)
                .setContentText("正在接收订单")
                .setOngoing(true)
                .build();
        // A foreground service with a visible notification is much less likely to be stopped while
        // the app is in the background.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    /** A notification builder on the app's channel, made first where Android 8 needs one. */
    public static Notification.Builder builder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists is allowed and doesn't fail. Once made, a
            // channel keeps its importance, so changing IMPORTANCE_HIGH only affects new installs.
            manager.createNotificationChannel(new NotificationChannel("orders", Global.appName,
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, "orders");
        } else {
            builder = new Notification.Builder(context);
        }
        // A notification without a small icon is rejected, so every builder gets one here.
        return builder.setSmallIcon(R.mipmap.ic_launcher);
    }
}
