/*
 * Robolectric tests for the launcher activity and its update-check thread. The test server answers
 * the version and download paths; a test launches the launcher, waits for the update dialog or
 * progress dialog, and then checks the next started intent, log events, preferences and files on
 * external storage. The check() helpers run the check thread directly and turn its first message
 * into "what obj des" text, so the version comparison can be tested without the launcher.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.utils.CheckUpdateThread;
import com.velvefen.customer.utils.CommonUtils;
import com.velvefen.customer.utils.SharedPreferenceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The launcher: start-up, the update check and the self-update. */
public class StartTest extends AppTest {
    /**
     * Reports 1.0.1, the version the launcher's label shows, so the check finds nothing newer and
     * goes on to the main screen.
     */
    private static final String NO_UPDATE = "{\"versionName\":\"1.0.1\",\"url\":\"http://api.merchant.example/app/customer.apk\",\"des\":\"\"}";

    @Test
    public void startWithNetworkAndNoNewerVersionOpensMainScreenWithTheBridge() throws Exception {
        server.answer("/app/version", NO_UPDATE);
        StartActivity start = launch(null);

        assertEquals("版本V1.0.1", ((TextView) start.findViewById(R.id.servison_tv)).getText().toString());
        // The first saved event is the application's start, with empty phone, topics and battery
        // fields before today's date.
        assertTrue(events().get(0).startsWith("Application onCreate||||" + CommonUtils.getDate() + "|"));
        assertEquals("#1493FF", SharedPreferenceUtil.getString("status_bar_color"));
        Intent main = next(start);
        assertEquals(MainNoX5Activity.class.getName(), main.getComponent().getClassName());
        // The launcher finishes itself once it has opened the main screen.
        assertTrue(start.isFinishing());
        assertNotNull(server.request("/app/version"));

        start(MainNoX5Activity.class, main);
        // The page is a static field of the main screen, read after start() has created it.
        WebView page = MainNoX5Activity.webView;
        assertEquals("https://shop.merchant.example/index", lastPageUrl());
        // The page exposes a WebAppInterface to its JavaScript under the name lingdian.
        assertTrue(shadowOf(page).getJavascriptInterface("lingdian") instanceof MainNoX5Activity.WebAppInterface);
    }

    @Test
    public void withoutNetworkShowsRetryWhichChecksAgainAndBackTwiceExitsWithNothingOpenedLater() throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Kept so that the network can be restored later in the test.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        server.answer("/app/version", NO_UPDATE);
        StartActivity start = launch(null);
        View retry = start.findViewById(R.id.flush_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.error_textview).getVisibility());
        idle();
        assertNull(shadowOf(start).getNextStartedActivity());
        // With no network, no version request is made.
        assertFalse(server.requested("/app/version"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only warns with a toast; the launcher stays open.
        assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Retrying with the network back hides the retry button and starts the version check.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        // This second back press comes within the double-press window, so the launcher finishes.
        start.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(start.isFinishing());
        assertNotNull(server.request("/app/version"));
        // Waits until no CheckUpdateThread is alive, so its answer has been posted before the
        // check below.
        waitFor("the check ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CheckUpdateThread));
        idle();
        // A launcher that was already finishing opens nothing when the check's answer arrives.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    /** Where the launcher saves the download (external storage is new in each test). */
    private static File apk() {
        // Under the tfhelper directory of external storage, which each test starts fresh.
        return new File(Environment.getExternalStorageDirectory(), "tfhelper/customer.apk");
    }

    /** Offers 1.0.2 and accepts it with room on external storage: what the launcher opens once the download is done. */
    private Intent acceptUpdate() throws Exception {
        // Version 1.0.2 is newer than the app's, so the dialog is offered, and the download body
        // is plain text rather than a real package.
        server.answer("/app/version", "{\"versionName\":\"1.0.2\",\"url\":\"http://api.merchant.example/app/customer.apk\",\"des\":\"修复打印\"}")
                .answer("/app/customer.apk", new MockResponse().setBody("not an apk"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks total, free and available for external storage, so the launcher
        // sees room for the download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity start = launch(null);
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新内容如下：\n修复打印", shadowOf(offer).getMessage().toString());

        // Accepting starts the download behind a progress dialog.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Intent next = next(start);
        // The progress reaches 100 and the dialog is dismissed before the next screen opens.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertNotNull(server.request("/app/customer.apk"));
        return next;
    }

    @Test
    public void newerVersionDownloadsAndSendsAnApkNotSignedLikeTheAppToTheBrowser() throws Exception {
        Intent browser = acceptUpdate();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://api.merchant.example/app/customer.apk", browser.getDataString());
        // No archive information is registered for this download, so it cannot be matched to the
        // app's signature; the file is deleted and the download URL is opened with ACTION_VIEW
        // instead.
        assertFalse(apk().exists());
    }

    @Test
    public void aDownloadSignedLikeTheAppIsKeptAndHandedToTheInstaller() throws Exception {
        // Gives the installed app and the archive at apk() the same single signature, so the
        // download counts as signed like the app.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk().getAbsolutePath(), archive);
        // Lets the app request package installs, so the installer intent is used rather than the
        // browser.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);

        Intent installer = acceptUpdate();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getDataString().endsWith("/customer.apk"));
        // The kept file holds exactly the body the server sent.
        assertEquals("not an apk", new String(Files.readAllBytes(apk().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelOpensMainScreenAndAnEmptyDescriptionShowsTheNotice() {
        server.answer("/app/version", "{\"versionName\":\"2.0\",\"url\":\"http://api.merchant.example/app/customer.apk\",\"des\":\"\"}");
        StartActivity start = launch(null);
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // An empty description makes the dialog show the fixed new-version notice rather than the
        // description text.
        assertEquals("检测到新版本", shadowOf(offer).getMessage().toString());
        // Declining the update still leads to the main screen.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainNoX5Activity.class.getName(), next(start).getComponent().getClassName());
    }

    /** The update check's answer for the current version 1.0.9: the message's what, obj and des. */
    private String check(MockResponse answer) {
        server.answer("/app/version", answer);
        List<String> got = new ArrayList<>();
        // Collects each message the check posts to the main looper, formatted as "what obj des".
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what + " " + msg.obj + " " + msg.getData().getString("des"));
            }
        };
        // run() is called on the test thread, not start(), so the request finishes before idle()
        // delivers the posted message.
        new CheckUpdateThread(handler, "1.0.9", "https://api.merchant.example/app/version").run();
        idle();
        return got.get(0);
    }

    private String check(String version) {
        // The answer has no des field; a newer version then reports an empty description, not
        // null.
        return check(new MockResponse().setBody("{\"versionName\":\"" + version + "\",\"url\":\"u\"}"));
    }

    @Test
    public void updateCheckComparesDottedVersionsAsNumbersAndFailsToTheMainScreen() {
        // Parts are compared as numbers: 10 > 9 in the third part, although "10" sorts before "9"
        // as text.
        assertEquals("2011 u ", check("1.0.10"));
        // The second part decides: 1 > 0.
        assertEquals("2011 u ", check("1.1"));
        assertEquals("2011 u ", check("1.0.9.1"));
        assertEquals("2012 null null", check("1.0.9"));
        // A trailing zero part counts as equal, and equal is not newer.
        assertEquals("2012 null null", check("1.0.9.0"));
        assertEquals("2012 null null", check("0.99.99"));
        // A part that is not a number gives the no-update message, as do a body that is not JSON
        // and an error status, even one reporting version 9.
        assertEquals("2012 null null", check("1.0.x"));
        assertEquals("2012 null null", check(new MockResponse().setBody("<html>")));
        assertEquals("2012 null null", check(new MockResponse().setResponseCode(500).setBody("{\"versionName\":\"9\"}")));
    }
}
