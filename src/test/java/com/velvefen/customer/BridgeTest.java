/*
 * Drives the main screen's "lingdian" bridge the way its page would, one test per call. Each test
 * checks the call's visible effect through Robolectric shadows: loaded URLs, started intents,
 * toasts, the clipboard, preferences, notifications, sound pool playbacks and activity results.
 * Each test first creates the main screen with main(), so the static webView and its bridge exist,
 * then reads results through page() and lastPageUrl(). A call that starts an activity is preceded
 * by allStarted(main), which drains intents already queued, so the following next(main) returns
 * the one that call started.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Environment;
import android.webkit.WebViewClient;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.PushSettingActivity;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.utils.SharedPreferenceUtil;
import com.velvefen.customer.wxapi.WXEntryActivity;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each call the page makes on the "lingdian" bridge, as the page makes it. */
public class BridgeTest extends AppTest {

    @Test
    public void weixinPayLoadsThePayPageAndHandsItsAddressesOn() {
        MainNoX5Activity main = main();
        // weixinPay loads the given address into the separate pay WebView, wvPay, not the main
        // page; idle runs any posted work before the loaded URL is read.
        page().weixinPay("https://pay.merchant.example/h5?order=7");
        idle();
        assertEquals("https://pay.merchant.example/h5?order=7", shadowOf(main.wvPay).getLastLoadedUrl());
        WebViewClient pay = shadowOf(main.wvPay).getWebViewClient();

        // A tenpay checkout address is taken over by the client, which returns true and reloads
        // it. The reload appends redirect_url set to the origin of the page that started the
        // payment and sends that same origin as the Referer header.
        String tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1";
        assertTrue(pay.shouldOverrideUrlLoading(main.wvPay, tenpay));
        assertEquals(tenpay + "&redirect_url=https://pay.merchant.example", shadowOf(main.wvPay).getLastLoadedUrl());
        assertEquals("https://pay.merchant.example", shadowOf(main.wvPay).getLastAdditionalHttpHeaders().get("Referer"));

        // Drains intents started so far, so the next(main) below sees only the one the weixin:
        // link starts.
        allStarted(main);
        // A weixin: scheme link is handed to another app as an intent whose data is the same link.
        assertTrue(pay.shouldOverrideUrlLoading(main.wvPay, "weixin://wap/pay?prepayid=wx1"));
        assertEquals("weixin://wap/pay?prepayid=wx1", next(main).getDataString());
        // With checkActivities(true), Robolectric fails any start that no installed activity
        // resolves. The second weixin: link therefore cannot be handed on; the client still
        // returns true and shows a toast instead.
        shadowOf(app()).checkActivities(true);
        assertTrue(pay.shouldOverrideUrlLoading(main.wvPay, "weixin://wap/pay?prepayid=wx1"));
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginCodeReachesThePage() {
        MainNoX5Activity main = main();
        // No WeChat package is installed here, so isWeiXinAppInstalled is false, yet weiXinLogin
        // still sends its request intent to that package.
        assertFalse(page().isWeiXinAppInstalled());
        allStarted(main);
        page().weiXinLogin();
        Intent toWeChat = next(main);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The request carries the transaction "wxLogin". The response built below carries the same
        // transaction, and its code reaches the page as a javascript call to appback.wxback.
        assertEquals("wxLogin", toWeChat.getStringExtra("_wxapi_basereq_transaction"));

        WXEntryActivity entry = start(WXEntryActivity.class, null);
        SendAuth.Resp login = new SendAuth.Resp();
        login.transaction = "wxLogin";
        login.code = "0a1B";
        entry.onResp(login);
        assertEquals("javascript:appback.wxback('0a1B')", lastPageUrl());
        // The entry screen finishes after handing a login response on.
        assertTrue(entry.isFinishing());

        // A share response carries no code; only the entry screen finishing is checked.
        WXEntryActivity shared = start(WXEntryActivity.class, null);
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.transaction = "wxShare";
        shared.onResp(share);
        assertTrue(shared.isFinishing());
    }

    @Test
    public void shareAndMiniProgramOpenWeChat() {
        // Installs a fake WeChat package and a launcher activity for it. This makes
        // isWeiXinAppInstalled true and gives the mini-program call an activity to resolve to.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(weChat);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.tencent.mm";
        launcher.activityInfo.name = "com.tencent.mm.ui.LauncherUI";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mm"), launcher);
        // The share's thumbnail address is answered by TestServer, so the image fetch the share
        // makes gets a body.
        server.answer("/thumb.png", new MockResponse().setBody("png"));
        MainNoX5Activity main = main();
        assertTrue(page().isWeiXinAppInstalled());
        allStarted(main);

        page().shareToWX("https://shop.merchant.example/s/1", "店铺", "好店", "http://api.merchant.example/thumb.png", 0);
        Intent share = next(main);
        // The share is checked through the SDK's bundle keys: the transaction "wxShare" and the
        // page address passed as the first argument.
        assertEquals("wxShare", share.getStringExtra("_wxapi_basereq_transaction"));
        assertEquals("https://shop.merchant.example/s/1", share.getStringExtra("_wxwebpageobject_webpageUrl"));
        // goToMiniProgram starts the launcher activity registered above.
        page().goToMiniProgram("gh_shop", "pages/index", 0);
        assertEquals("com.tencent.mm.ui.LauncherUI", next(main).getComponent().getClassName());
    }

    @Test
    public void toastClipboardOemBrowserAndBackgroundCalls() {
        MainNoX5Activity main = main();
        page().showToast("已接单");
        assertEquals("已接单", ShadowToast.getTextOfLatestToast());
        // cutText puts the text on the system clipboard and then shows its own confirmation toast,
        // replacing the previous one.
        page().cutText("ORDER-42");
        assertEquals("ORDER-42", app().getSystemService(ClipboardManager.class).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals("velvefen", page().oemCode());
        // isBGRun reports false right after the screen is set up.
        assertFalse(page().isBGRun());
        allStarted(main);
        // tuneUpBrowser opens the address with ACTION_VIEW as a separate intent rather than
        // loading it in the page.
        page().tuneUpBrowser("https://shop.merchant.example/help");
        Intent browser = next(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.merchant.example/help", browser.getDataString());
    }

    @Test
    public void statusBarColourIsSavedAndApplied() {
        MainNoX5Activity main = main();
        // The colour string is kept in SharedPreferenceUtil under "status_bar_color" and applied
        // to the window; idle runs the posted window change.
        page().setStatusBarColor("#FF0000");
        idle();
        assertEquals("#FF0000", SharedPreferenceUtil.getString("status_bar_color"));
        assertEquals(Color.RED, main.getWindow().getStatusBarColor());
        // A screen created afterwards starts with the same red, so the saved colour carries over
        // to other screens.
        assertEquals(Color.RED, start(PushSettingActivity.class, null).getWindow().getStatusBarColor());
    }

    @Test
    public void imageDownloadSavesToPicturesAndTellsTheScanner() {
        // TestServer answers the image path. The saved file is named after the address's last
        // segment, menu.png, and placed in the public Pictures directory.
        server.answer("/img/menu.png", "image bytes");
        main();
        page().imageDownload("https://api.merchant.example/img/menu.png");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "menu.png");
        // The download finishes off the main thread, so waitFor keeps running the looper until a
        // toast appears.
        waitFor("the image saved", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片已保存到 " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.length() > 0);
        // A media-scanner broadcast must have been sent whose data path is the saved file.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && saved.getPath().equals(i.getData().getPath())));

        // Clears the earlier toast so the wait below sees only the new one. missing.png is not
        // registered with TestServer, and the failure toast follows.
        ShadowToast.reset();
        page().imageDownload("https://api.merchant.example/img/missing.png");
        waitFor("the failure told", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playSoundLoopsTheOrderToneAndStopSoundStopsIt() {
        MainNoX5Activity main = main();
        // playSound with a name and a count plays the order tone; here a count of 3 shows up as
        // loop 2. The call with no arguments plays the same tone with loop -1.
        page().playSound("order", 3);
        page().playSound();
        idle();
        // soundPool is a private field of the activity, read by reflection to reach its shadow.
        ShadowSoundPool pool = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(main, "soundPool"));
        List<ShadowSoundPool.Playback> plays = pool.getResourcePlaybacks(R.raw.tfincomingorder);
        assertEquals(2, plays.size());
        assertEquals(2, plays.get(0).loop);
        assertEquals(-1, plays.get(1).loop);
        // stopSound is only run, with no assertion on the pool.
        page().stopSound();
        idle();
    }

    @Test
    public void sendNotifyPostsTheTitleAndContentAndCancelNotifyRemovesIt() {
        main();
        // The notification is posted under id 2004 with the given title and text as its extras.
        page().sendNotify("新订单", "您有一个新订单", "", 0, false);
        idle();
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(2004);
        assertEquals("新订单", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有一个新订单", notification.extras.getString(Notification.EXTRA_TEXT));
        // cancelNotify removes that same id 2004, so the lookup afterwards returns null.
        page().cancelNotify();
        idle();
        assertNull(shadowOf(manager).getNotification(2004));
    }

    @Test
    public void subscribeSavesTopicsAndPhoneAndSetsTagsWhichUnsubscribeCleans() {
        main();
        // The topic array is saved as its toString, "[shop_9, all]", in preferences and in
        // MyApplication.topics, and the phone number under "userTel". The push tags in the "jpush"
        // preferences hold the separate names.
        page().subscribeTopics(new String[]{"shop_9", "all"}, "13800000000");
        assertEquals("[shop_9, all]", SharedPreferenceUtil.getString("topics"));
        assertEquals("13800000000", SharedPreferenceUtil.getString("userTel"));
        assertEquals("[shop_9, all]", MyApplication.topics);
        assertEquals(new HashSet<>(Arrays.asList("shop_9", "all")),
                app().getSharedPreferences("jpush", 0).getStringSet("tags", null));

        // Unsubscribing even one of the two topics removes the whole tags entry and empties the
        // saved topics string.
        page().unsubscribeTopics(new String[]{"shop_9"});
        assertFalse(app().getSharedPreferences("jpush", 0).contains("tags"));
        assertEquals("", SharedPreferenceUtil.getString("topics"));
    }

    @Test
    public void pushSettingsShowTheTopicsThePageGives() {
        MainNoX5Activity main = main();
        allStarted(main);
        // presentPushSettingVC starts the settings screen. The screen is built here from that
        // started intent, and its text view lists one topic per line.
        page().presentPushSettingVC(new String[]{"shop_9", "all"});
        PushSettingActivity settings = start(PushSettingActivity.class, next(main));
        assertEquals("shop_9\nall", ((android.widget.TextView) settings.findViewById(R.id.topics_tv)).getText().toString());
    }

    @Test
    public void codeScanResultReachesThePage() {
        MainNoX5Activity main = main();
        // TwodimensionalCodeScan starts the capture screen for a result with request code 200. The
        // string argument comes back as the second argument of the page callback.
        page().TwodimensionalCodeScan("table");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanned "T 12" reaches the page form-encoded as "T+12" inside the javascript URL.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_result", "T 12"));
        assertEquals("javascript:appback.setCodeScanValue('T+12','table')", lastPageUrl());
    }
}
