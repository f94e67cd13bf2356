/*
 * Exercises the main screen outside its bridge. It covers the prompts and the services, wake lock
 * and receivers the screen sets up, their release on destroy, page load errors, routing of links,
 * a lost network, the back key and the foreground service. Startup prompts come one after another
 * on the main looper's clock, so tests move that clock on with idleFor to reach each in turn.
 * Activities are started through AppTest, whose closeAll destroys any still alive.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.utils.Global;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen around its page: what it starts, asks, and releases. */
public class MainScreenTest extends AppTest {

    /**
     * Builds a battery broadcast with a scale of 50, so a level of 40 reads as 40/50 = 80% and a
     * level of 10 as 20%.
     */
    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50);
    }

    @Test
    public void mainScreenStartsItsPartsAndPromptsThenReleasesThemOnDestroy() {
        // GPS off and notification posting denied, so the screen's location and notification
        // prompts have a reason to appear after startup.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_POST_NOTIFICATION,
                app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_IGNORED);
        MainNoX5Activity main = main();
        // The first dialog shown is the loading dialog; a page progress report of 40 already
        // dismisses it.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading.isShowing());
        shadowOf(MainNoX5Activity.webView).getWebChromeClient().onProgressChanged(MainNoX5Activity.webView, 40);
        assertFalse(loading.isShowing());
        assertEquals("!重要提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Each later prompt becomes the latest alert dialog after the clock moves on 500 ms: first
        // the location prompt, then the notification prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("定位未打开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("通知栏未打开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Startup also asks to ignore battery optimisations, starts Notifiservice and takes a wake
        // lock.
        assertTrue(allStarted(main).stream().anyMatch(i -> "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS".equals(i.getAction())));
        assertEquals(Notifiservice.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        app().sendBroadcast(battery(40));
        idle();
        // MyApplication.batteryLevel holds the level as a percent string.
        assertEquals("80%", MyApplication.batteryLevel);

        // started.get(0) is this test's only controller, the main screen's. Destroying it logs an
        // event whose battery field is the last level seen, 80%, with userTel and topics still
        // empty.
        started.get(0).pause().stop().destroy();
        List<String> events = events();
        assertTrue(events.get(events.size() - 1).startsWith("MainNoX5Activity onDestroy|||80%|"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Notifiservice.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // After destroy the battery receiver no longer updates the level, so a reading of 10
        // leaves 80% in place.
        app().sendBroadcast(battery(10));
        idle();
        assertEquals("80%", MyApplication.batteryLevel);
    }

    @Test
    public void pageErrorReloadsOverHttpThenRestartsTheLauncherWhichGoesStraightOn() {
        MainNoX5Activity main = main();
        WebView page = MainNoX5Activity.webView;
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A first load error on an https address reloads the same address over http and clears the
        // WebView's history.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", "https://shop.merchant.example/index");
        idle();
        assertEquals("http://shop.merchant.example/index", lastPageUrl());
        assertTrue(shadowOf(page).wasClearHistoryCalled());
        allStarted(main);

        // An error on the http address then restarts the launcher and finishes the main screen.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", "http://shop.merchant.example/index");
        idle();
        Intent restart = next(main);
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Launched from that restart intent, the launcher shows its refresh button and goes
        // straight to the main screen without asking TestServer for /app/version.
        StartActivity start = launch(restart);
        assertEquals(View.VISIBLE, start.findViewById(R.id.flush_btn).getVisibility());
        assertEquals(MainNoX5Activity.class.getName(), next(start).getComponent().getClassName());
        assertFalse(server.requested("/app/version"));
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowserAndTheAppsOwnStayInThePage() {
        MainNoX5Activity main = main();
        WebViewClient client = shadowOf(MainNoX5Activity.webView).getWebViewClient();
        allStarted(main);
        // Addresses on the app's own host return false, so the WebView loads them itself. Any
        // other host returns true and is opened by a view intent.
        assertFalse(client.shouldOverrideUrlLoading(MainNoX5Activity.webView, "http://shop.merchant.example/order?id=1"));
        assertTrue(client.shouldOverrideUrlLoading(MainNoX5Activity.webView, "https://other.example/page"));
        Intent browser = next(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());
    }

    @Test
    public void lostNetworkShowsTheHint() {
        main();
        // With no active network, the connectivity broadcast makes the screen toast
        // Global.netDisconnectHint.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals(Global.netDisconnectHint, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInThePageThenAsksTwiceToExit() {
        MainNoX5Activity main = main();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the page has history, back goes back once in the WebView and consumes the key.
        shadowOf(MainNoX5Activity.webView).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(MainNoX5Activity.webView).getGoBackInvocations());

        shadowOf(MainNoX5Activity.webView).setCanGoBack(false);
        // Without history the first back only shows a toast and the activity stays. A second press
        // finishes it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void notifiserviceKeepsTheAppInTheForegroundWhileItRuns() {
        // Creating the service alone puts it in the foreground with an ongoing notification;
        // destroying it takes it out of the foreground.
        ServiceController<Notifiservice> service = Robolectric.buildService(Notifiservice.class).create();
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
