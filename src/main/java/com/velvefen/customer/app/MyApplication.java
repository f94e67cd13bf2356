/*
 * Process-wide setup run before any activity. It initialises the web-view SDK, the utility and
 * preference helpers, push messaging and the log database, then loads the saved phone number and
 * topics into shared static fields. It finishes by recording an "Application onCreate" LogEvent
 * row.
 */
package com.velvefen.customer.app;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.utils.CommonUtils;
import com.velvefen.customer.utils.SharedPreferenceUtil;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    /**
     * These fields default to empty strings and are overwritten from preferences only when a saved
     * value is non-empty.
     */
    public static String userTel = "";
    public static String topics = "";
    public static String batteryLevel = "";
    private static Context instance;

    /**
     * Returns null until onCreate reaches its assignment below, so code running earlier in
     * onCreate gets null.
     */
    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(this, null);
        CommonUtils.init(this);
        // Preferences must be initialised before the getString reads below.
        SharedPreferenceUtil.init(this);
        //JPush 调试模式
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        SLSDatabaseManager.getInstance().setupDB(getApplicationContext());

        if (!TextUtils.isEmpty(SharedPreferenceUtil.getString("topics"))) {
            topics = SharedPreferenceUtil.getString("topics");
        }
        if (!TextUtils.isEmpty(SharedPreferenceUtil.getString("userTel"))) {
            userTel = SharedPreferenceUtil.getString("userTel");
        }
        instance = this;
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(CommonUtils.getDeviceId());
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(userTel);
        logEvent.setTopics(topics);
        logEvent.setEvent("Application onCreate");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();

        // A default status bar color is stored only when none is saved, so an existing choice is
        // kept.
        if (TextUtils.isEmpty(SharedPreferenceUtil.getString("status_bar_color"))) {
            SharedPreferenceUtil.putString("status_bar_color", "#1493FF");
        }
    }
}
