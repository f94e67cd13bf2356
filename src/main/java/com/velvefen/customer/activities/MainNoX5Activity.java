/*
 * Hosts the app's main page in a WebView and joins it to native features. A JavaScript object
 * named lingdian lets the page start WeChat login, pay, share and mini-program launch, Bluetooth
 * printing, sounds, notifications, push tags, QR scanning, clipboard and ad settings. Static
 * methods such as callBackJs, getCode and sendPrintResult send results back by loading
 * javascript:appback.* URLs. UI work requested from WebView or other threads goes through the
 * static handler, whose message codes drive load-error recovery, sounds, notifications and the
 * offline hint. onCreate sets up views, handler, both WebViews, receivers and locks in a fixed
 * order, and onDestroy logs an event and undoes that setup. A second WebView, wvPay, loads WeChat
 * H5 payment pages.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BlueToothPrintManagerThread;
import com.velvefen.customer.btprint.LingDianPrint;
import com.velvefen.customer.jpush.MyReceiver;
import com.velvefen.customer.jpush.PushHelper;
import com.velvefen.customer.jpush.TagAliasOperatorHelper;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.receivers.BatteryReceiver;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.utils.CommonUtils;
import com.velvefen.customer.utils.Global;
import com.velvefen.customer.utils.HttpGetUtils;
import com.velvefen.customer.utils.ImageDownloadHelper;
import com.velvefen.customer.utils.SharedPreferenceUtil;
import com.velvefen.customer.wxapi.wexinApi;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;
import com.zbar.lib.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.litepal.LitePal;

/**
 * Static fields on this activity let static methods reach the current page, printer and handler
 * without an instance, so they depend on onCreate having run.
 */
public class MainNoX5Activity extends AppCompatActivity {

    // status var for state of onPageFinished
    static final int LOAD_ING = 99;
    static final int LOAD_COMPLETE = 100;
    /**
     * Posted by the main WebView's first load error. The handler then shows the offline hint, or
     * reloads the http index page when the network is up.
     */
    static final int LOAD_ERROR = 101;
    static final int LOAD_REWORK = 102;

    /**
     * Static so that printText and the print-info callbacks, which are static, can use it. It is
     * created in initView and released in onDestroy.
     */
    private static LingDianPrint mLingDianPrint;// 蓝牙打印实例
    private Context mContext;
    // wake lock
    private PowerManager.WakeLock wakeLock = null;
    // wifi lock
    private WifiManager.WifiLock wifiLock = null;
    // wifi switch broadcast receiver
    private NetChangeReceiver netChangeReceiver = null;
    // if this device have net
    private boolean haveNet = true;
    // time when last not network hint had been showed
    private long hintNotNetworkTime = 0;
    /**
     * Time of the last hint let through while the app was in the background. notNetworkHint lets
     * one such hint through every ten minutes.
     */
    private long hintBGNotNetworkTime = 0;
    private ClipboardManager cmb;
    // sound utils
    private SoundPool soundPool = null;
    private int streamId = 0;
    /**
     * soundId is the loaded incoming-order sound. streamId is the stream last started by message
     * 2007, kept so that 2007 and 2018 can stop it.
     */
    private int soundId = 0;
    // Exit time
    private long exitTime = 0;
    // if error occurs
    private boolean error = false;

    // campaign url
    private String adUrl = "";
    /**
     * Read from the launch intent. A value of 1 loads adUrl in the main WebView instead of the
     * index page. A value of 2 opens adUrl in an external viewer. Any other value, including the
     * default 0, ignores it.
     */
    private int adUrlType = 0;

    /**
     * Guards the script hop used for WeChat H5 pay on Android 4.4.3 and 4.4.4. When true, the
     * first tenpay URL is rewritten. When false, the follow-up navigation loads normally.
     * weixinPay sets it back to true for each payment.
     */
    boolean firstVisitWXH5PayUrl = true;

    // wx api for login
    private wexinApi mWexinApi;
    /**
     * Static so the background share thread and goToMiniProgram use the one API object created in
     * onCreate.
     */
    private static IWXAPI mWxApi;

    /**
     * Connectivity broadcast action that registerNetChangeReceiver filters on and
     * NetChangeReceiver checks again.
     */
    private static final String netAction = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String TAG = "WebviewScene";
    /**
     * Built on the main thread by registerHandler and set to null in onDestroy. Other threads and
     * static code post message codes to it so the work runs on the UI thread.
     */
    private static Handler handler;
    /**
     * Loading dialog shown in initView. Progress, page-finish and error callbacks dismiss it.
     */
    private Dialog mdialog;
    private BatteryReceiver mBatteryReceiver;

    /**
     * Regular expressions checked against each finished URL. When the array is null, no history is
     * cleared.
     */
    private String[] clearHisUrls;
    /**
     * Flag that the page passed to TwodimensionalCodeScan. It is sent back with the scan result so
     * the page can tell which request is being answered.
     */
    private String jsScanFlag = "";
    /**
     * Static so static callbacks such as callBackJs, getCode, sendPrintResult and getBackExtra can
     * run script in the page. It is assigned in initView.
     */
    public static WebView webView;
    public WebView wvPay;
    /**
     * Order id of the current print job. printText sets it before sending data and sendPrintResult
     * reads it, so a second print started before the first one reports overwrites it.
     */
    public static String orderId;

    /**
     * Returns null before onCreate and after onDestroy, so callers must check the result.
     */
    public static Handler getHandler() {
        return handler;
    }

    /**
     * Order matters here. The ad extras must be read before setWebView, which uses adUrlType to
     * choose the first URL. initView must run before setWebView and setWebViewPay because it
     * assigns webView and wvPay. registerHandler must come before any WebView callback that posts
     * to the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_no_x5);

        adUrl = getIntent().getStringExtra("adUrl");
        adUrlType = getIntent().getIntExtra("adUrlType",0);

        // Requests camera, storage and location without registering a callback, so onCreate
        // continues whether or not the user grants them.
        andPermission();

        JPushInterface.setDebugMode(true); // 调试的时候使用，建议部署之前注释掉
        JPushInterface.init(this);


        // Runs before this session logs anything, so only rows dated today survive.
        deleteLogs();

        mContext = this;

        initView();

        // init wx api
        mWexinApi = new wexinApi(this);

        // wx api for share and mini program
        mWxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "WX_APP_ID_PLACEHOLDER", false);


        // handler for multi threads
        registerHandler();

        // webView settings
        setWebView();

        setWebViewPay();

        // register netWork switch broadcast receiver
        registerNetChangeReceiver();

        // 注册充电损耗广播接收器
        registerBatteryReceiver();

        // 初始化cookie同步
        CookieSyncManager.createInstance(this);

        // set wake lock
        acquireWakeLock();

        // set wifi lock
        acquireWifiLock();

        // getAndroidOSVersion returns 0 on a parse failure, which skips this check. The check runs
        // 1000 ms later on the main thread. A failed reflective lookup reports the setting as
        // disabled, so setNotice prompts.
        if (getAndroidOSVersion() >= Build.VERSION_CODES.KITKAT) {
            new Handler().postDelayed(() -> {
                if (!isNotificationEnabled(getApplicationContext())) {
                    setNotice();
                }
            }, 1000);
        }

        // 加入电池优化白名单
        intoWhiteList();

        // The PushHelper dialog shows until the havesetphone preference becomes true. It defaults
        // to false, so a fresh install sees the dialog.
        if (!getSharedPreferences("keloopcustomer", MODE_PRIVATE).getBoolean("havesetphone", false)) {
            new PushHelper(this).showDialog();
        }

        // Type 2 ads open outside the app here. Type 1 was already handled when setWebView chose
        // the first URL.
        if (adUrlType == 2) {
            Uri uri = Uri.parse(adUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        // GPS is checked 500 ms later, and setGps prompts if the GPS provider is off.
        new Handler().postDelayed(this::openGPSHint, 500);

    }

    // 加入电池优化白名单
    private void intoWhiteList() {

        // Below Android M there is no battery optimization to exempt from, so nothing happens. If
        // the package is not yet exempt, the system request screen opens. A device with no handler
        // for that screen throws, and the exception is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否已经设置过忽略电池优化
            String packageName = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                //直接跳转到设置忽略电池优化页面
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void deleteLogs() {
        try {
            // Deletes every LogEvent whose date differs from CommonUtils.getDate(), for example
            // yesterday's rows. Any database failure is swallowed so startup continues.
            LitePal.deleteAll(LogEvent.class, "date != ?", CommonUtils.getDate());
        } catch (Exception ignore) {
        }
    }

    /**
     * Only the GPS provider decides whether to prompt. A device with network location on but GPS
     * off still sees the dialog.
     */
    private void openGPSHint() {
        LocationManager alm = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        if (!alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            setGps();
        }

        alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void andPermission() {
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE, Permission.Group.LOCATION)
                .start();
    }

    /**
     * Parses the legacy string SDK field. An unparsable value yields 0, which fails every version
     * check that uses this method.
     */
    private int getAndroidOSVersion() {
        int osVersion;
        try {
            osVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            osVersion = 0;
        }
        return osVersion;
    }

    /**
     * 判断通知权限是否打开
     */
    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            // Reads the hidden OP_POST_NOTIFICATION op code and invokes checkOpNoThrow(op, uid,
            // package). Notifications count as enabled only when the result equals MODE_ALLOWED.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            @SuppressLint("SoonBlockedPrivateApi") java.lang.reflect.Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Any reflection failure ends here and reports disabled, which makes the caller show the
        // settings prompt.
        return false;
    }

    /*
    弹窗设置通知
    */
    private void setNotice() {
        // The positive button opens this app's details settings through goToSet. The negative
        // button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通知栏未打开");
        builder.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        builder.setPositiveButton("设置", (dialogInterface, i) -> goToSet());
        builder.setNegativeButton("取消", (dialogInterface, i) -> {

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void goToSet() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme with this package name points the settings screen at this app's own
        // details page.
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        this.startActivity(intent);
    }

    /**
     * 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        // Only one lock is created; a call while one exists does nothing. A partial lock keeps the
        // CPU running with the screen off.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
                    .getClass().getCanonicalName());
            if (null != wakeLock) {
                // The lock is not reference counted, so the single release in releaseWakeLock
                // frees it however many times acquire ran.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * 释放电源锁
     */
    private void releaseWakeLock() {
        // Sets the field to null after release so a later acquireWakeLock builds a fresh lock. A
        // lock that is not held is left in place.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 申请WifiLock
     */
    private void acquireWifiLock() {
        // The lock object is created once but acquired only if Wi-Fi is available at the time of
        // the call. onCreate calls this once, so switching to Wi-Fi later does not acquire it.
        if (null == wifiLock) {
            WifiManager wm = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(this.getClass().getCanonicalName()
                    + "wifiLock");
            if (null != wifiLock) {
                wifiLock.setReferenceCounted(false);
            }
        }
        if (isConnectWifi() && (null != wifiLock) && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private boolean isConnectWifi() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // isAvailable reports whether Wi-Fi connectivity is possible, not whether Wi-Fi is the
        // active network.
        NetworkInfo netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWorkInfo != null) {
            return netWorkInfo.isAvailable();
        }
        return false;
    }

    private void releaseWifiLock() {
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // File chooser results go to whichever callback is pending. If neither callback is set,
        // the result is dropped.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            // A cancelled pick or a missing intent becomes null. Null is still delivered so that
            // the page's file input is released.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (mUploadCallbackAboveL != null) {
                // The array callback takes priority when both callbacks are set.
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }

        // Request 200 is the QR scanner started by TwodimensionalCodeScan. Cancelled scans are
        // ignored and the page gets no callback.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            setScanner(intent.getStringExtra("scan_result"));
        }
    }

    /**
     * Builds the Uri array for the Lollipop-and-later callback. A multi-select fills one entry per
     * ClipData item, but a non-null data string then replaces that array with a single Uri: three
     * picked files plus a data string yield one Uri. A cancel leaves null. The callback is cleared
     * after delivery because the WebView takes one reply per request.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        result[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    result = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(result);
        mUploadCallbackAboveL = null;
    }

    /**
     * register the handler for process message from other threads
     */
    private void registerHandler() {
        // Handler(Callback) binds to the looper of the calling thread, so this must run on the
        // main thread, as it does from onCreate. Every case then runs on the UI thread. Returning
        // false lets Handler.handleMessage run as well, which does nothing here.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent for the first page-load error. When offline, the throttled hint is
                    // shown. When online with the error flag set, history is cleared and the http
                    // index page reloads. The flag stays set afterwards, so a later error in
                    // onReceivedError sends 404 instead.
                    case LOAD_ERROR:
                        if (!HttpGetUtils.isOpenNetwork(MainNoX5Activity.this)) {
                            MainNoX5Activity.this.notNetworkHint();
                        } else {
                            if (MainNoX5Activity.this.error) {
                                // 加载网页出错, 清除网页历史记录后重新加载首页
                                webView.clearHistory();
                                webView.loadUrl((String) MainNoX5Activity.this.getResources().getText(R.string.url_index_http));
                            }
                        }
                        break;
                    // 404 comes from a repeated load error. It relaunches StartActivity and
                    // finishes this activity.
                    case 404:
                        MainNoX5Activity.this.restartStartActivity();
                        break;
                    case 200336:
                        Toast.makeText(MainNoX5Activity.this, "注册监听电话状态失败,请重启应用", Toast.LENGTH_LONG).show();
                        break;
                    case 200341:
                        Toast.makeText(MainNoX5Activity.this, Global.hintPNClose, Toast.LENGTH_LONG).show();
                        break;
                    case 2015:
                        notNetworkHint();
                        break;
                    case 400:
                        break;
                    case 20:
                        MainNoX5Activity.this.mdialog.dismiss();
                        break;
                    // Stops any current stream, then plays the order sound at full volume with
                    // arg1 as the loop count. A value of -1 loops until 2018 arrives, 0 plays
                    // once, and 2 plays three times.
                    case 2007:
                        soundPool.stop(streamId);
                        streamId = soundPool.play(soundId, 1, 1, 1, msg.arg1, 1);
                        break;
                    case 2018:
                        soundPool.stop(streamId);
                        break;
                    // Posts a notification with the fixed id 2004, so a new one replaces the
                    // previous one, and 2017 cancels that same id. A missing title or content
                    // arrives as null.
                    case 2004:
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2004,
                                Notifiservice.builder(MainNoX5Activity.this)
                                        .setContentTitle(msg.getData().getString("title"))
                                        .setContentText(msg.getData().getString("content"))
                                        .setAutoCancel(true)
                                        .build());
                        break;
                    case 2017:
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2004);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The ismainreset extra tells StartActivity this is a restart. finish then triggers onDestroy
     * and its teardown.
     */
    private void restartStartActivity() {
        Intent intent = new Intent(MainNoX5Activity.this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        finish();
    }

    /**
     * Calls less than 3000 ms after the last checked call do nothing. A hint shows when the app is
     * in front, or once every 600000 ms (ten minutes) in the background. For example, in the
     * background with hintBGNotNetworkTime at 0, a call at t=0 shows the toast. A call at t=5 s is
     * skipped, and a call at t=11 min shows it again.
     */
    private void notNetworkHint() {
        long cTime = System.currentTimeMillis();
        if (cTime - this.hintNotNetworkTime > 2999) {
            boolean isShow = !this.isBackground();
            if (cTime - this.hintBGNotNetworkTime > 600000) {
                isShow = true;
                this.hintBGNotNetworkTime = cTime;
            }

            // Updated even when nothing is shown, so a background call also restarts the 3 s
            // window.
            this.hintNotNetworkTime = cTime;

            if (isShow) {
                Toast.makeText(MainNoX5Activity.this,
                        Global.netDisconnectHint, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Init view
     */
    private void initView() {
        startService(new Intent(this, Notifiservice.class));
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Only one stream can play at a time, which is why message 2007 stops the previous stream
        // before playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.tfincomingorder, 1);

        mLingDianPrint = new LingDianPrint(this);
        mLingDianPrint.printInit();

        mdialog = new Dialog(MainNoX5Activity.this, R.style.loading_dialog);
        mdialog.setContentView(R.layout.mydialog);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.show();

        webView = findViewById(R.id.web_view);
        wvPay = findViewById(R.id.wv_pay);

        // While the push ringtone plays, the first touch only stops it and is consumed, so the
        // page does not also react to that tap. Later touches reach the page as usual.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MyReceiver.mRingtone != null && MyReceiver.mRingtone.isPlaying()) {
                    MyReceiver.mRingtone.stop();
                    return true;
                }

                return false;
            }
        });

        // 沉浸式处理
        try {
            // A missing or malformed stored color makes parseColor throw. The exception is caught
            // and the status bar keeps its default color.
            String color = SharedPreferenceUtil.getString("status_bar_color");
            StatusBarUtil.setColor(this, Color.parseColor(color), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the payment WebView. It gets its own client and no JavaScript bridge, and only
     * weixinPay loads pages into it.
     */
    private void setWebViewPay() {
        WebSettings webSetting = wvPay.getSettings();
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowContentAccess(true);
        webSetting.setSupportZoom(true);
        // Adds the same user-agent suffix as the main WebView.
        webSetting.setUserAgentString(webSetting.getUserAgentString() + " /APPBT_ANDROID");
        webSetting.setBuiltInZoomControls(true);
        webSetting.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        wvPay.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CommonUtils.tag("wvPay.shouldOverrideUrlLoading", url);
                if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(MainNoX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (url.contains("wx.tenpay.com")) {
                    // 4.4.3 / 4.4.4 上通过脚本跳转微信H5支付地址
                    if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {

                        // Loads a small page whose script navigates to the pay URL with the base
                        // URL as the page origin. That navigation comes back into this method with
                        // the flag now false and returns false, so the WebView loads it normally.
                        if (firstVisitWXH5PayUrl) {
                            view.loadDataWithBaseURL("https://pay.merchant.example", "<script>window.location.href=\"" + url + "&redirect_url=" + "https://pay.merchant.example" + "\";</script>", "text/html", "utf-8", null);
                            firstVisitWXH5PayUrl = false;
                        }
                    } else {
                        // Other versions send the Referer header directly and return true to stop
                        // the original load. Joining redirect_url with '&' assumes the pay URL
                        // already carries a query string.
                        Map<String, String> extraHeaders = new HashMap<>(1);
                        extraHeaders.put("Referer", "https://pay.merchant.example");
                        view.loadUrl(url + "&redirect_url=" + "https://pay.merchant.example", extraHeaders);
                        return true;
                    }
                }
                return false;

            }

            // Routes the newer request-based callback into the String version, so both API levels
            // follow one set of rules.
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                return shouldOverrideUrlLoading(view, url.toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        return;
                    }
                }
            }

            // Every certificate error cancels the load in the pay view.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
    }

    /**
     * Pending file-chooser callback for older WebViews. The openFileChooser overloads or
     * setUploadMessage set it, and it is cleared once a result is delivered.
     */
    private ValueCallback<Uri> mUploadMessage;// 文件上传回调
    /**
     * Request code that onActivityResult uses to route file-picker results.
     */
    public final static int FILECHOOSER_RESULTCODE = 5173;

    /**
     * Pending callback from onShowFileChooser. onActivityResult checks it before the older
     * callback.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setWebView() {
        webView.setFadingEdgeLength(0);
        WebSettings webSetting = webView.getSettings();

        // 允许JavaScript执行
        webSetting.setJavaScriptEnabled(true);
        // 允许JavaScript打开新窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 启用数据库
        webSetting.setDatabaseEnabled(true);
        // 设置字体大小
        webSetting.setTextSize(WebSettings.TextSize.NORMAL);
        // 地理定位数据库路径
        String dir = this.getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        webSetting.setGeolocationDatabasePath(dir);
        webSetting.setAppCacheEnabled(true);
        // Pages are always fetched from the network and bypass the HTTP cache, even though app
        // cache is enabled.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 访问文件
        webSetting.setAllowFileAccess(true);

        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setSaveFormData(false);
        // 设置UA
        webSetting.setUserAgentString(webSetting.getUserAgentString() + " /APPBT_ANDROID");
        // 缩放设置
        webSetting.setSupportZoom(false);
        // Zoom support is off, so these built-in controls do not let users zoom.
        webSetting.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalFadingEdgeEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // 加入JavaScript回调接口
        webView.addJavascriptInterface(new WebAppInterface(this), "lingdian");

        // Type 1 ads replace the index page as the first page loaded.
        if (adUrlType == 1) {
            webView.loadUrl(adUrl);
        } else {
            // 加载首页
            webView.loadUrl((String) this.getResources().getText(
                    R.string.url_index));
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Dismisses the loading dialog only when progress reports exactly 40 or 50.
                // onPageFinished and onReceivedError also dismiss it, so the dialog still closes
                // if those values are skipped.
                if (newProgress == 40) {
                    MainNoX5Activity.this.mdialog.dismiss();
                }
                if (newProgress == 50) {
                    MainNoX5Activity.this.mdialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }

            // These overloads have no @Override because current WebChromeClient does not declare
            // them. Older WebViews call them, while onShowFileChooser serves Lollipop and later.
            // All of them offer every file type.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                mUploadMessage = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            // Returning true promises a reply, which onActivityResultAboveL delivers, as null on
            // cancel. fileChooserParams is ignored.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
                return true;
            }

            public ValueCallback<Uri> getValueCallback() {
                return mUploadMessage;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName)
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        });
                builder.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName)
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        }).setNeutralButton("取消", (dialog, which) -> {
                    result.cancel();
                    dialog.dismiss();
                });
                builder.setOnCancelListener(dialog -> {
                    result.cancel();
                    dialog.dismiss();
                });
                builder.setIcon(R.mipmap.ic_launcher);
                builder.create().show();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants location to every origin without remembering the choice (retain is
                // false), so the prompt callback runs again for later requests.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Runs on a WebView background thread for each resource. When offline it posts 2015
            // for every request, and the 3 s throttle in notNetworkHint keeps that to one toast
            // per window. Returning null lets the WebView fetch normally.
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                if (!haveNet) {
                    handler.sendEmptyMessage(2015);
                }
                return null;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 界面加载中
                MainNoX5Activity.handler.sendEmptyMessage(LOAD_ING);
            }

            // Not overriding the request-based variant is enough, because its default forwards to
            // this String version.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CommonUtils.tag("shouldOverrideUrlLoading", url);
                // Opens the dialer with the number filled in. If no dialer exists, the link is
                // still consumed and nothing happens.
                if (url.startsWith("tel:")) {// 拨打电话
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        MainNoX5Activity.this.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                    return true;
                } else if (url.startsWith("sms:")) {// 发送短信
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // For example, 'sms:123?body=hi' gives the number '123' and the body 'hi'.
                        // If a URL contains 'body' but no '?', substring throws. The catch
                        // swallows it, and the URL then falls to the custom-scheme branch below.
                        if (url.contains("body")) {
                            String phoneNo = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            String smsBody = url.substring(url.indexOf("=") + 1);
                            intent.setData(Uri.parse("smsto:" + phoneNo));
                            intent.putExtra("sms_body", smsBody);
                        } else {
                            intent.setData(Uri.parse("smsto:" + url.substring(url.indexOf(":") + 1)));
                        }
                        MainNoX5Activity.this.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                    }
                }
                // Example: with the index page on host A, a link to host B opens outside the app,
                // while a link to another page on host A loads here.
                if (url.startsWith("http") || url.startsWith("https")) { // 加载的url是http/https协议地址
                    // 站外地址交给浏览器打开，lingdian 接口只留给本站页面
                    if (!Uri.parse(getString(R.string.url_index)).getHost().equals(Uri.parse(url).getHost())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                } else {// 加载的url是自定义协议地址
                    // Other schemes go to whatever activity handles them. If none does,
                    // startActivity throws and the WebView's default handling is used instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // 可以在此处加入处理应用未安装逻辑
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // CookieSyncManager.createInstance ran in onCreate, so getInstance is ready by the
                // time any page finishes.
                MainNoX5Activity.this.mdialog.dismiss();
                // 同步cookie
                CookieSyncManager.getInstance().sync();
                // 加载完成
                super.onPageFinished(view, url);

                if (clearHisUrls != null) {
                    for (String clearHisUrl : clearHisUrls) {
                        if (url.toLowerCase().matches(clearHisUrl)) {
                            webView.clearHistory();
                            break;
                        }
                    }
                }
            }

            // On API 23 and later, the default request-based callback forwards only main-frame
            // errors here.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // On the first error, the view is stopped and blanked and the handler is asked to
                // reload the index page. Any later error asks the handler to restart through
                // StartActivity.
                if (!MainNoX5Activity.this.error) {
                    MainNoX5Activity.this.error = true;
                    view.stopLoading();
                    view.clearView();
                    MainNoX5Activity.handler.sendEmptyMessage(LOAD_ERROR);
                } else {
                    view.stopLoading();
                    view.clearView();
                    MainNoX5Activity.handler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                MainNoX5Activity.this.mdialog.dismiss();
            }
        });
    }

    /**
     * Lets other code install an older-style upload callback, which the next
     * FILECHOOSER_RESULTCODE result receives.
     */
    public void setUploadMessage(ValueCallback uploadMessage) {
        mUploadMessage = uploadMessage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back first walks the page history. At the start of history, a second press within 2000 ms
     * finishes the activity. For example, a press at t=10 s shows the toast and stores 10 s. A
     * press at 11.5 s finishes, while one at 13 s shows the toast again. After finish, the event
     * still reaches super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (webView.canGoBack()) {
                webView.goBack();// 返回前一个页面
                return true;
            } else {

                long currentTime = System.currentTimeMillis();

                if ((currentTime - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitTime = currentTime;
                    return true;
                } else {
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps haveNet in step with connectivity broadcasts and posts the offline hint when the
     * network is lost. The handler is checked because it is static and set to null in onDestroy.
     */
    private class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(netAction)) {
                if (!HttpGetUtils.isOpenNetwork(MainNoX5Activity.this)) {

                    haveNet = false;

                    if (MainNoX5Activity.handler != null) {
                        MainNoX5Activity.handler.sendEmptyMessage(2015);
                    }

                } else {
                    haveNet = true;
                }
            }

        }
    }

    /**
     * Registers at most once. The field doubles as the flag that unregisterNetChangeReceiver
     * checks and clears.
     */
    private void registerNetChangeReceiver() {
        if (null == netChangeReceiver) {
            netChangeReceiver = new NetChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(netAction);
            registerReceiver(netChangeReceiver, filter);
        }
    }

    private void unregisterNetChangeReceiver() {
        if (null != netChangeReceiver) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
    }


    // 注册充电损耗广播接收器
    private void registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state at once as well
        // as later changes.
        mBatteryReceiver = new BatteryReceiver();
        //actionBatteryChange只适合已经运行的程序
        IntentFilter actionBatteryChange = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, actionBatteryChange);
    }

    /**
     * Called only from onDestroy, once per activity instance.
     */
    private void unregisterBatteryReceiver() {
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
        }
    }

    /**
     * 判断应用是否处于后台，获取进程信息失败时视为后台
     */
    public boolean isBackground() {
        boolean isBackground = true;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Reports background when any process named after this package has an importance other
            // than FOREGROUND. If no such process is listed, it reports foreground. If the lookup
            // throws, for example on a null process list, the initial value true stands.
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();
            boolean notForeground = false;
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                if (appProcess.processName.equals(getPackageName())
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    notForeground = true;
                }
            }
            isBackground = notForeground;
        } catch (Exception ignored) {
        }
        return isBackground;
    }


    public class WebAppInterface {

        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void weixinPay(final String url) {
            // Reset before each payment so the 4.4.3/4.4.4 script hop in wvPay runs once for this
            // URL.
            firstVisitWXH5PayUrl = true;
            CommonUtils.tag("weixinPay", url);
            MainNoX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wvPay.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void weiXinLogin() {
            CommonUtils.tag("weiXinLogin", "weiXinLogin");
            mWexinApi.login();
        }

        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            CommonUtils.tag("isWeiXinAppInstalled", "isWeiXinAppInstalled");
            return mWexinApi.isHavaWeiXin();
        }

        /**
         * Returns an empty string when no printer is connected or no manager thread instance
         * exists.
         */
        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            String name = "";

            if (BlueToothPrintManagerThread.isConnected()) {
                BlueToothPrintManagerThread thread = BlueToothPrintManagerThread.getInstance();
                if (thread != null) {
                    name = thread.getConnectedDeviceName();
                }
            }

            return name;
        }

        @JavascriptInterface
        public void showToast(String content) {
            Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void playSound() {
            // With no arguments, the sound loops until stopSound is called.
            this.playSound(null, -1);
        }

        /**
         * Turns a play count into a SoundPool loop count. Zero or less becomes -1, which loops
         * until stopSound; any other count becomes one less, so 3 becomes 2 extra loops. soundName
         * is ignored, and the handler does not read arg2.
         */
        @JavascriptInterface
        public void playSound(String soundName, int playTimes) {
            Message msg = Message.obtain();
            msg.what = 2007;
            if (playTimes <= 0) {
                msg.arg1 = -1;
            } else {
                msg.arg1 = playTimes - 1;
            }
            msg.arg2 = 5;
            handler.sendMessage(msg);
        }


        @JavascriptInterface
        public void stopSound() {
            handler.sendEmptyMessage(2018);
        }

        /**
         * Only title and content are forwarded; imageUrl, notifyInterval and repeat are not used.
         * getData creates the Bundle on first use, so both puts land in the same bundle.
         */
        @JavascriptInterface
        public void sendNotify(String title, String content, String imageUrl,
                               long notifyInterval, boolean repeat) {
            Message msg = Message.obtain();
            msg.what = 2004;
            msg.getData().putString("title", title);
            msg.getData().putString("content", content);
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void cancelNotify() {
            handler.sendEmptyMessage(2017);
        }

        @JavascriptInterface
        public boolean isBGRun() {
            return MainNoX5Activity.this.isBackground();
        }


        /**
         * Non-null content is printed with style 0 on the UI thread, so sendPrintResult reports
         * back through the page callback rather than to the server.
         */
        @JavascriptInterface
        public void printText(final String content, final String oId) {
            Log.e("dayincontent", content);
            if (content != null) {
                MainNoX5Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainNoX5Activity.orderId = oId;
                        mLingDianPrint.sendPrintData(content, 0);
                    }
                });
            }
        }


        /**
         * Opens the printer selection screen on the UI thread.
         */
        @JavascriptInterface
        public void startBa() {
            MainNoX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLingDianPrint.startBTPrinterActivity();

                }
            });
        }

        /**
         * 获取 OEM 标识
         *
         * @return 当前OEM
         */
        @JavascriptInterface
        public String oemCode() {
            return MyApplication.getInstance().getString(R.string.oem);
        }

        /**
         * 解除 Topic 订阅
         */
        @JavascriptInterface
        public void unsubscribeTopics(String[] topic) {
            CommonUtils.tag("Topics", "unsubscribeTopics");

            // 解除 Tag 订阅
            TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
            tagAliasBean.action = TagAliasOperatorHelper.ACTION_CLEAN;
            tagAliasBean.isAliasAction = false;
            TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getInstance(), 100, tagAliasBean);

            SharedPreferenceUtil.clear();
        }


        /**
         * 订阅 Topic，并保存 Topic 与用户手机号
         */
        @JavascriptInterface
        public void subscribeTopics(String[] topic, String userTel) {
            CommonUtils.tag("Topics", "subscribeTopics");
            if (topic == null) return;
            SharedPreferenceUtil.putString("topics", Arrays.toString(topic));
            MyApplication.topics = Arrays.toString(topic);

            SharedPreferenceUtil.putString("userTel", userTel);
            MyApplication.userTel = userTel;

            Set<String> set = new HashSet<>();
            Collections.addAll(set, topic);
            CommonUtils.tag("Topics", String.valueOf(set));
            // 订阅 Tag
            TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
            tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
            tagAliasBean.tags = set;
            tagAliasBean.isAliasAction = false;
            TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getInstance(), 100, tagAliasBean);
        }

        /*
        剪切文本
         */
        @JavascriptInterface
        public void cutText(String content) {
            // The toast confirms only when the clipboard reports text after the set.
            cmb.setText(content);

            if (cmb.hasText()) {
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * 打开推送设置页面
         */
        @JavascriptInterface
        public void presentPushSettingVC(String[] topic) {
            Intent intent = new Intent(MainNoX5Activity.this, PushSettingActivity.class);
            // The topic array travels as a String[] extra under the key 'topics'.
            intent.putExtra("topics", topic);
            MainNoX5Activity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void TwodimensionalCodeScan(String scanFlag) {
            // Stored before the scanner starts so onActivityResult can send it back with the
            // result. A second call before the first scan returns overwrites it.
            jsScanFlag = scanFlag;
            Intent intent = new Intent(MainNoX5Activity.this, CaptureActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, 200);
        }


        /*
        提供调起手机浏览器的接口
         */
        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            // Null is ignored. A URL with no app to handle it makes startActivity throw.
            if (url != null) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void imageDownload(String url) {
            Log.d("MainNoX5Activity", url);
            // The download is handed to ImageDownloadHelper with the activity context.
            new ImageDownloadHelper(mContext, url).startDownload();
        }

        @JavascriptInterface
        public void setStatusBarColor(final String color) {
            MainNoX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Saved before it is parsed, so initView applies the same value again on
                        // the next launch.
                        SharedPreferenceUtil.putString("status_bar_color", color);
                        StatusBarUtil.setColor(MainNoX5Activity.this, Color.parseColor(color), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * 分享微信文章
         */
        @JavascriptInterface
        public void shareToWX(final String url, final String title, final String description, final String thumbImageUrl, final int shareToTimeline) {
            Log.d("shareToWX", url + "\t" + title + "\t" + description + "\t" + thumbImageUrl + "\t" + String.valueOf(shareToTimeline));

            // Runs on a new thread because getBitmap blocks on the network. A failed download
            // passes a null thumbnail to setThumbImage. shareToTimeline is used directly as the
            // SDK scene value, so the page must send one of the SDK's scene constants.
            new Thread(() -> {
                Bitmap imageData = getBitmap(thumbImageUrl);

                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webpageObject);
                msg.title = title;
                msg.description = description;
                msg.setThumbImage(imageData);


                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "wxShare";
                req.message = msg;
                req.scene = shareToTimeline;
                mWxApi.sendReq(req);

            }).start();
        }

        @JavascriptInterface
        public void goToMiniProgram(String userName, String path, int miniprogramType) {
            // Values go straight into the SDK request, so miniprogramType must be one of the SDK's
            // type constants.
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            req.miniprogramType = miniprogramType;
            mWxApi.sendReq(req);
        }

        @JavascriptInterface
        public void setAdParam(String adImgUrl, int adTime, int adUrlType, String adUrl) {
            CommonUtils.tag("setAdParam", adImgUrl + "\n" + adTime + "\n" + adUrlType + "\n" + adUrl);
            // URL, time and type are stored at once. The image URL is stored only after the file
            // has been saved as ad.jpg in the app's files directory, so a non-empty stored
            // adImgUrl means the file finished downloading. An empty adImgUrl clears the stored
            // value.
            SharedPreferenceUtil.putString("adUrl", adUrl);
            SharedPreferenceUtil.putInt("adTime", adTime);
            SharedPreferenceUtil.putInt("adUrlType", adUrlType);

            if (TextUtils.isEmpty(adImgUrl)) {
                SharedPreferenceUtil.putString("adImgUrl", "");
            } else {
                MainNoX5Activity.this.runOnUiThread(() -> OkHttpUtils
                        .get()
                        .url(adImgUrl)
                        .build()
                        .execute(new FileCallBack(getFilesDir().toString(), "ad.jpg") {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                CommonUtils.tag("onError", e.toString());
                            }

                            @Override
                            public void onResponse(File response, int id) {
                                SharedPreferenceUtil.putString("adImgUrl", adImgUrl);
                                CommonUtils.tag("onResponse", response.getPath());
                            }
                        }));
            }
        }

        public void setGps() {
            Intent callGPSSettingIntent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            MainNoX5Activity.this.startActivityForResult(callGPSSettingIntent, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logs a LogEvent with device, battery, user and topic details before teardown. Its date
        // means deleteLogs keeps it only on the day it was written.
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(CommonUtils.getDeviceId());
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());

        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);
        logEvent.setEvent("MainNoX5Activity onDestroy");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();
        webView.removeAllViews();
        webView.destroy();
        stopService(new Intent(this, Notifiservice.class));
        // 注销网络监听广播
        unregisterNetChangeReceiver();
        // 注销电量广播
        unregisterBatteryReceiver();

        // Set to null after both receivers are unregistered; getHandler then returns null to
        // static callers.
        handler = null;
        mLingDianPrint.printUninit();
        // 注销wakeLock
        releaseWakeLock();

        // 注销wifiLock
        releaseWifiLock();
        soundPool.release();
    }


    /**
     * Style 0, used by the bridge's printText, calls appback.getPrintInfo with the escaped orderId
     * and 'true' or 'false' as strings. Style 1, used by getOrderPrintInfo, posts order_id with
     * state '2' on success and '3' on failure. Style 2 and any other value report nothing.
     */
    public static void sendPrintResult(boolean printed, int printStyle) {
        switch (printStyle) {
            case 0:
                String text = String.format("javascript:appback.getPrintInfo('%s','%b')", escapeJsString(orderId), printed);
                webView.loadUrl(text);
                break;
            case 1:
                OkHttpUtils
                        .post()
                        .url("https://api.merchant.example/index/orderPrint/printerBack")
                        .addParams("order_id", orderId)
                        .addParams("state", printed ? "2" : "3")
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                            }

                            @Override
                            public void onResponse(String response, int id) {

                            }
                        });
                break;
        }
    }

    public static void callBackJs(String content) {
        // Content is placed in a single-quoted JS string. loadUrl is a WebView call, so this must
        // run on the UI thread.
        String text = String.format("javascript:appback.handlePushNotify('%s')", escapeJsString(content));
        webView.loadUrl(text);
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void setScanner(String content) {
        try {
            content = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String text = String.format("javascript:appback.setCodeScanValue('%s','%s')", escapeJsString(content), escapeJsString(jsScanFlag));
        CommonUtils.tag("setScanner", text);
        webView.loadUrl(text);
        Log.d("MainNoX5Activity", content + "/" + jsScanFlag);
    }


    public static void getCode(String code) {
        CommonUtils.tag("wxback", "wxback");
        CommonUtils.tag("wxback", code);
        // Passes the WeChat login code to appback.wxback; must be called on the UI thread.
        String text = String.format("javascript:appback.wxback('%s')", escapeJsString(code));
        webView.loadUrl(text);
    }

    public void weixinPayResult() {
        // Sends no arguments and only signals the page.
        webView.loadUrl("javascript:appback.weixinPayResult()");
    }

    public void pressBack() {
        webView.loadUrl("javascript:appback.pressBack()");
    }

    public static void getBackExtra(String str) {
        // The extra string is escaped the same way as other callbacks before the page receives it.
        String text = String.format("javascript:appback.getBackExtra('%s')", escapeJsString(str));
        webView.loadUrl(text);
    }

    /**
     * 获取打印信息（orderPrint/getBluePrinterHtml），code 为 1000 时打印
     */
    public static void getOrderPrintInfo(String order_id) {
        OkHttpUtils
                .get()
                .url("https://api.merchant.example/index/OrderPrint/getBluePrinterHtml")
                .addParams("order_id", order_id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.tag("jiguang", "网络异常");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // Invalid JSON throws JSONException, which is caught and printed.
                            JSONObject jsonObject = JSON.parseObject(response);

                            // getIntValue yields 0 for a missing code, so anything other than 1000
                            // skips printing. The data field is printed with style 1, whose result
                            // is posted back to the server.
                            int code = jsonObject.getIntValue("code");
                            if (code == 1000) {
                                printText(jsonObject.getString("data"), order_id, 1);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 获取取消单打印信息（orderPrint/getCancelBluetoothPrinterHtml），code 为 1000 时打印
     */
    public static void getOrderCancelPrintInfo(String order_id) {
        // Same flow as getOrderPrintInfo, but prints with style 2, for which sendPrintResult
        // reports nothing.
        CommonUtils.tag("JPUSH_CANCEL_PRINT", "getOrderCancelPrintInfo");
        OkHttpUtils
                .get()
                .url("http://api.merchant.example/index/OrderPrint/getCancelBluetoothPrinterHtml")
                .addParams("order_id", order_id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.tag("jiguang", "网络异常");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);

                            int code = jsonObject.getIntValue("code");
                            if (code == 1000) {
                                printText(jsonObject.getString("data"), order_id, 2);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Null content is ignored and leaves orderId unchanged. Otherwise orderId is set first, so the
     * result report names this order.
     */
    public static void printText(String content, String oId, int printStyle) {
        if (content != null) {
            orderId = oId;
            mLingDianPrint.sendPrintData(content, printStyle);
        }
    }


    /**
     * Blocks on the network, so it must run off the main thread, as shareToWX does. Returns null
     * on any failure, including a malformed URL or a non-HTTP URL whose connection cannot be cast
     * to HttpURLConnection.
     */
    public Bitmap getBitmap(String thumbImageUrl) {
        Bitmap image = null;
        try {
            URL aURL = new URL(thumbImageUrl);
            URLConnection conn = aURL.openConnection();
            int contentLength = ((HttpURLConnection) conn).getContentLength();
            conn.connect();
            InputStream is = conn.getInputStream();
            // 长度未知时使用默认缓冲区大小
            BufferedInputStream bis = contentLength > 0
                    ? new BufferedInputStream(is, contentLength)
                    : new BufferedInputStream(is);
            image = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * 提示用户打开GPS
     */
    private void setGps() {
        // The positive button opens location settings with request code 0. onActivityResult does
        // not act on that code, so GPS is not checked again on return.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("定位未打开");
        builder.setMessage("您需要在系统中打开GPS定位");
        builder.setPositiveButton("设置", (dialogInterface, i) -> {
            Intent callGPSSettingIntent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(callGPSSettingIntent, 0);
        });
        builder.setNegativeButton("取消", (dialogInterface, i) -> {

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
