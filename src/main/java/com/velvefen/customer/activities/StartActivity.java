/*
 * Splash screen that, after a short delay, either checks for an app update or goes straight on to
 * the ad or main screen. checkNetWork starts a CheckUpdateThread that is handed updateHandler, and
 * every later step comes back as a message code on that main-looper handler. Code 2011 shows the
 * update prompt, 2014 moves the download progress bar, 2008 verifies and installs the downloaded
 * APK, 2009 and 2010 fall back to the browser, and 2012 moves on. mUpdateDownloadUrl is set by the
 * 2011 message and read by both the download path and the browser path, so that message must come
 * before either runs.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.notch.NotchTools;
import com.velvefen.customer.utils.CheckUpdateThread;
import com.velvefen.customer.utils.HttpGetUtils;
import com.velvefen.customer.utils.Log;
import com.velvefen.customer.utils.SharedPreferenceUtil;
import com.velvefen.customer.utils.UpdateThread;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.util.Arrays;

public class StartActivity extends BaseActivity {

    /**
     * Bound to the main looper in initHandler, which must run before checkNetWork is first called;
     * the update and download threads are handed it to report back.
     */
    private Handler updateHandler;
    private TextView mTextView;
    private TextView versionName;
    private Button btn;
    /**
     * Time of the last back press that showed the exit toast; 0 means there has been none yet.
     */
    private long exitTime = 0;
    private ProgressDialog progressDialog = null;
    private String mUpdateDownloadUrl = null;
    private boolean isMainReset = false;//是否是主页面重新启动

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        NotchTools.getFullScreenTools().fullScreenUseStatus(StartActivity.this, null);
        // When set, checkNetWork skips the update check and moves on at once.
        isMainReset = getIntent().getBooleanExtra("ismainreset", false);
        initView();
        initHandler();
        // checkNetWork runs 300 ms later, after initView and initHandler have set up the button
        // and handler it uses.
        new Handler().postDelayed(() -> checkNetWork(), 300);
    }

    @Override
    protected void onDestroy() {
        // Drops any update messages still queued, so none are handled after the screen is gone.
        updateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses within 2000 ms exit. A press at t=0 shows the toast and records the
            // time; one at t=1500 finds 1500 not above 2000 and finishes. The first press always
            // toasts, since exitTime starts at 0.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            } else {
                // After finishing, the event still goes on to the superclass handler.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(StartActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMax(100);
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("app升级下载");
        progressDialog.setProgress(-progressDialog.getProgress());
        // The user cannot dismiss the dialog; case 2014 closes it once progress reaches 100.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setMessage("下载中，请稍后...");
        progressDialog.show();
    }

    private void initView() {
        btn = findViewById(R.id.flush_btn);
        mTextView = findViewById(R.id.error_textview);
        versionName = findViewById(R.id.servison_tv);
        // The retry button repeats the same network and update check.
        btn.setOnClickListener(view -> checkNetWork());
        String version = getVersionName();
        versionName.setText("版本V" + version);
    }

    private void checkNetWork() {
        // After a restart from the main page no update check is made: the retry views are shown
        // and 2012 launches the next screen.
        if (isMainReset) {
            btn.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            updateHandler.sendEmptyMessage(2012);
        } else {
            // Without a network, the retry button and error text stay visible and nothing else
            // happens until the button is pressed.
            if (!HttpGetUtils.isOpenNetwork(getApplicationContext())) {
                btn.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
                mTextView.setVisibility(View.GONE);
                String version = getVersionName();
                // A null version name means the package lookup failed, so there is nothing to
                // compare against; the check is skipped and the app goes straight on.
                if (version != null) {
                    new CheckUpdateThread(updateHandler, version, getResources().getString(R.string.url_updata)).start();
                } else {
                    updateHandler.sendEmptyMessage(2012);
                }
            }
        }
    }

    private void initHandler() {
        updateHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("HandlerLeak")
            @Override
            public void handleMessage(Message msg) {
                // A check or download that ends after the user has left this screen opens nothing.
                if (isFinishing()) {
                    return;
                }
                switch (msg.what) {
                    // 进入主页面
                    case 2012:
                        launchMainActivity();
                        break;

                    // 更新下载进度
                    case 2014:
                        // A progress message with no dialog open is ignored. The download thread
                        // starts just before createProgressDialog, and both run on the main
                        // thread, so no 2014 can be handled before the dialog exists.
                        if (progressDialog != null) {
                            progressDialog.setProgress(msg.arg1);
                            // Example: an arg1 of 100 fills the bar and closes the dialog.
                            if (progressDialog.getProgress() >= 100) {
                                progressDialog.dismiss();
                            }
                        }
                        break;

                    // 下载完成，安装apk
                    case 2008:
                        // msg.obj carries the downloaded APK path; a null path skips installation
                        // and continues into the app.
                        String apkFileName = (String) msg.obj;
                        if (apkFileName != null) {
                            try {
                                File sndFile = new File(apkFileName);
                                // An APK whose signatures differ from the installed app's is
                                // deleted and the browser download is used instead; the break
                                // leaves the switch without installing.
                                if (!isSignedLikeThisApp(sndFile)) {
                                    sndFile.delete();
                                    softUpdateByBroswer();
                                    break;
                                }
                                AndPermission.with(StartActivity.this)
                                        .install()
                                        .file(sndFile)
                                        .start();
                            } catch (Exception e) {
                                // Any failure to open or install the file falls back to the
                                // browser download.
                                Log.e(e.toString());
                                softUpdateByBroswer();
                            }
                        } else {
                            launchMainActivity();
                        }
                        break;

                    // 通过浏览器更新
                    case 2009:
                    case 2010:
                        softUpdateByBroswer();
                        break;

                    // 有新版本
                    case 2011:
                        Bundle stBundle = msg.getData();
                        // The download URL arrives in msg.obj and the change notes under the "des"
                        // key of the data bundle.
                        mUpdateDownloadUrl = (String) msg.obj;
                        showUpdateHint(stBundle.getString("des"));
                        break;

                    default:
                        break;

                }
            }
        };
    }

    private void launchMainActivity() {
        // A stored ad image URL routes through AdActivity first. Otherwise the main screen is
        // picked by API level, with MainNoX5Activity from Android 8.0 (API 26) up.
        if (!TextUtils.isEmpty(SharedPreferenceUtil.getString("adImgUrl"))) {
            Intent adIntent = new Intent(StartActivity.this, AdActivity.class);
            startActivity(adIntent);
            finish();
            // Passing 0, 0 after finish suppresses the transition animation.
            overridePendingTransition(0, 0);
        } else {
            Intent mainIntent = new Intent(StartActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);
            startActivity(mainIntent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    private void appUpdate() {
        try {
            // Without mounted external storage the APK cannot be written, so the URL is opened in
            // a browser instead.
            if (!isCanUseSD()) {
                softUpdateByBroswer();
                return;
            }

            startDownloadThread();

        } catch (Exception e) {
            softUpdateByBroswer();
        }
    }

    private void startDownloadThread() {
        // The APK goes into a tfhelper directory at the root of external storage, which needs the
        // storage permission requested in showUpdateHint.
        String apkDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tfhelper";
        new UpdateThread(updateHandler, mUpdateDownloadUrl, apkDownloadPath).start();
        createProgressDialog();
    }

    @SuppressLint("NewApi")
    private void showUpdateHint(String des) {
        String hint;

        // An empty description gives a generic hint; otherwise the notes follow a heading line.
        if (des.equals("")) {
            hint = "检测到新版本";
        } else {
            hint = "更新内容如下：" + "\n" + des;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("检测到新版本");
        builder.setMessage(hint);
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appUpdate();
                dialog.dismiss();
            }
        });
        // Declining or cancelling opens the main screen directly, without the ad check that
        // launchMainActivity makes.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(StartActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
                overridePendingTransition(0, 0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                Intent intent = new Intent(StartActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
                overridePendingTransition(0, 0);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Storage permission is requested while the prompt is showing, so the request comes before
        // the user can pick upgrade and the APK is written.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.STORAGE)
                .start();
    }

    private void softUpdateByBroswer() {
        // Uses the URL from the 2011 message; the activity finishes so the user carries on in the
        // browser.
        Uri uri = Uri.parse(mUpdateDownloadUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        finish();
    }

    private boolean isCanUseSD() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private boolean isSignedLikeThisApp(File apkFile) {
        PackageManager packageManager = getPackageManager();
        // An unreadable archive, or one with no signatures, counts as not matching.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo ownInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so both
            // count and order must agree.
            return Arrays.equals(archiveInfo.signatures, ownInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when the package lookup fails; checkNetWork relies on that to skip the update
     * check.
     */
    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String versionName = null;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception ignored) {
        }
        return versionName;
    }
}
