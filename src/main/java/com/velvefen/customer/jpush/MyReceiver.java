/*
 * Handles push-service broadcasts by switching on the intent action: registration, custom message,
 * notification received, notification opened, rich-push callback and connection change. Four of
 * these branches build a LogEvent from device and app state read from CommonUtils and
 * MyApplication, then save it. A received notification carries a JSON extra: its "event" value
 * picks a sound, and its print flags make the main activity fetch order print data. Custom
 * messages go to the activity's JavaScript callback. The static mRingtone lets an opened
 * notification stop a sound that an earlier broadcast started.
 */
package com.velvefen.customer.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvefen.customer.R;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";
    /**
     * Static so the ringtone outlives the receiver instance that started it; playSendSound
     * replaces it and the NOTIFICATION_OPENED branch stops it.
     */
    public static Ringtone mRingtone;
    private ArrayList<String> tempTopics;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception in any branch, such as a null bundle, unparsable JSON or a missing key, is
        // swallowed here, and the rest of that branch is skipped.
        try {
            Bundle bundle = intent.getExtras();
            // printBundle runs before Logger.d checks its switch, so a null bundle throws here and
            // reaches the outer catch before any branch runs.
            Logger.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                // The event text joins the action label and the registration id with a tab, for
                // example "JPushInterface.ACTION_REGISTRATION_ID:\t" followed by the id.
                LogEvent logEvent = new LogEvent();
                logEvent.setDeviceId(CommonUtils.getDeviceId());
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);
                logEvent.setEvent("JPushInterface.ACTION_REGISTRATION_ID:" + "\t" + regId);
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.save();
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {

                Logger.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                String string = bundle.getString("cn.jpush.android.EXTRA");
                // A null or malformed extra throws here, so no LogEvent is saved and no sound
                // plays for that notification.
                JSONObject jsonObject = new JSONObject(string);
                LogEvent logEvent = new LogEvent();
                logEvent.setDeviceId(CommonUtils.getDeviceId());
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);
                logEvent.setEvent("JPushInterface.ACTION_NOTIFICATION_RECEIVED:" + "\t" + bundle.getString("cn.jpush.android.MSG_ID"));
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.save();
                CommonUtils.tag("JPUSH_CANCEL_PRINT", string);
                // A missing "event" key throws and skips the print handling below. For example,
                // {"event":"ORDER_P"} plays the incoming-order sound, "ORDER_C" plays the cancel
                // sound, and any other value plays nothing.
                if (jsonObject.getString("event").equals("ORDER_P")) {
                    playSendSound(context, R.raw.tfincomingorder);
                }
                if (jsonObject.getString("event").equals("ORDER_C")) {
                    playSendSound(context, R.raw.cancel_order);
                }

                {
                    // This inner catch means a missing or non-boolean is_blue_printer does not
                    // stop the cancel-print check that follows.
                    try{
                        boolean is_blue_printer = jsonObject.getBoolean("is_blue_printer");
                        if(is_blue_printer){
                            // Android O and newer route to MainNoX5Activity and older versions to
                            // MainX5Activity; the custom-message and notification-opened paths use
                            // the same split.
                            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O){
                                MainNoX5Activity.getOrderPrintInfo(jsonObject.getString("order_id"));
                            } else{
                                MainX5Activity.getOrderPrintInfo(jsonObject.getString("order_id"));
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                {
                    // This read has no inner catch, so a missing is_cancel_print goes to the outer
                    // catch. Because it is the last step, only the cancel print is skipped.
                    boolean is_cancel_printer = jsonObject.getBoolean("is_cancel_print");// 是否是取消打印单
                    if (is_cancel_printer) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            MainNoX5Activity.getOrderCancelPrintInfo(jsonObject.getString("order_id"));
                        } else {
                            MainX5Activity.getOrderCancelPrintInfo(jsonObject.getString("order_id"));
                        }
                    }
                }

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 用户点击打开了通知");
                LogEvent logEvent = new LogEvent();
                logEvent.setDeviceId(CommonUtils.getDeviceId());
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);
                logEvent.setEvent("JPushInterface.ACTION_NOTIFICATION_OPENED");
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.save();
                //打开自定义的Activity
                Intent i = new Intent(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);
                // All push extras are forwarded, so the opened activity can read the same keys
                // that arrived in the broadcast.
                i.putExtras(bundle);
                // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP
                // with CLEAR_TOP reuses an existing instance of the activity and clears the
                // activities above it, instead of stacking a new copy.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                // Opening the notification silences any order sound still playing from
                // playSendSound.
                if (mRingtone != null) {
                    if (mRingtone.isPlaying()) {
                        mRingtone.stop();
                    }
                }

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Logger.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the extra is absent, so the logged event then reads
                // "\tfalse".
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                LogEvent logEvent = new LogEvent();
                logEvent.setDeviceId(CommonUtils.getDeviceId());
                logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
                logEvent.setPhoneBattery(MyApplication.batteryLevel);
                logEvent.setAppFlag(CommonUtils.getAppFlag());
                logEvent.setAppInfo(CommonUtils.getAppInfo());
                logEvent.setUserTel(MyApplication.userTel);
                logEvent.setTopics(MyApplication.topics);
                logEvent.setEvent("JPushInterface.ACTION_CONNECTION_CHANGE:" + "\t" + connected);
                logEvent.setTime(CommonUtils.getTime());
                logEvent.setDate(CommonUtils.getDate());
                logEvent.save();
                Logger.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Logger.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {

        }

    }

    /**
     * Each call stops and drops the current ringtone, then builds a new one for resId. Only the
     * latest sound plays, so an ORDER_C sound cuts off a still-playing ORDER_P sound.
     */
    public synchronized void playSendSound(Context mContext, int resId) {
        if (mRingtone == null) {
            Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName()
                    + "/" + resId);
            mRingtone = RingtoneManager.getRingtone(mContext.getApplicationContext(),
                    soundUri);
        } else {
            mRingtone.stop();
            mRingtone = null;
            Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName()
                    + "/" + resId);
            mRingtone = RingtoneManager.getRingtone(mContext.getApplicationContext(),
                    soundUri);
        }

        if (!mRingtone.isPlaying()) {
            mRingtone.play();
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Produces one "\nkey:K, value:V" line per extra. NOTIFICATION_ID is read as an int and
        // CONNECTION_CHANGE as a boolean, and EXTRA becomes one line per JSON key.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // A missing or empty EXTRA adds no line at all.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Logger.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        // For example, EXTRA {"event":"ORDER_P"} appends
                        // "\nkey:cn.jpush.android.EXTRA, value: [event - ORDER_P]".
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // On bad JSON nothing is appended for EXTRA, but the other keys are still
                    // printed.
                    Logger.e(TAG, "Get message extra JSON error!");
                }

            } else {
                // Bundle.getString returns null for a value stored under another type, so such
                // keys print "value:null".
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Passes the custom message text unchanged to the static callBackJs of the activity class that
     * matches the running SDK level.
     */
    private void processCustomMessage(Context context, Bundle bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainNoX5Activity.callBackJs(bundle.getString("cn.jpush.android.MESSAGE"));
        } else {
            MainX5Activity.callBackJs(bundle.getString("cn.jpush.android.MESSAGE"));
        }
    }

}
