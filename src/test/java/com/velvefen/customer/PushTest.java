/*
 * Robolectric tests for the push receiver and the phone-setup prompt. Each test starts the main
 * screen or sends push broadcasts through the inherited helpers, then checks saved log events, the
 * receiver's static ringtone, started intents, the page's last URL or shared preferences. Log
 * events read back as strings shaped event|phone|[topics]|battery|date|device id|fixed last field,
 * so expected text is built from today's date and the device id.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.PhoneSetUpActivity;
import com.velvefen.customer.jpush.MyReceiver;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.utils.CommonUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push messages, their log events, and the phone-setup prompt. */
public class PushTest extends AppTest {
    /**
     * An order event that does not cancel printing; one test uses it as both the received and the
     * opened extra.
     */
    private static final String ORDER = "{\"event\":\"ORDER_P\",\"is_cancel_print\":false}";

    @Test
    public void eachPushBroadcastSavesItsLogEventWithTheDeviceBatteryPhoneAndTopics() {
        main();
        // The subscribed phone and topic list become the second and third fields of every later
        // event, here the phone and "[shop_9]".
        page().subscribeTopics(new String[]{"shop_9"}, "13800000000");
        // Level 30 of scale 100 is what later events show as "30%".
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // push(action, key, value, ...) takes the receiver action without its prefix and extras as
        // key/value pairs; the expected events below show it prefixed as an ACTION_ name.
        push("REGISTRATION", "REGISTRATION_ID", "reg1");
        push("NOTIFICATION_RECEIVED", "MSG_ID", "m1", "EXTRA", "{\"event\":\"NEWS\",\"is_cancel_print\":false}");
        // The opened event is expected without a ":\t" value, so its message id does not appear in
        // the log text.
        push("NOTIFICATION_OPENED", "MSG_ID", "m1");
        // The connection change is sent directly rather than through push(), because its action
        // and extra names have a different prefix.
        app().sendBroadcast(new Intent("cn.jpush.android.intent.CONNECTION").putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
        idle();
        // With the level sent above, each event ends like "|<phone>|[shop_9]|30%|<today>|<device
        // id>|" plus the fixed last field.
        String tail = "|13800000000|[shop_9]|30%|" + CommonUtils.getDate() + "|" + CommonUtils.getDeviceId() + "|velvefen";
        List<String> events = events();
        // Only the last four events are compared, because starting the main screen may have saved
        // others first.
        assertEquals(List.of("JPushInterface.ACTION_REGISTRATION_ID:\treg1" + tail, "JPushInterface.ACTION_NOTIFICATION_RECEIVED:\tm1" + tail,
                "JPushInterface.ACTION_NOTIFICATION_OPENED" + tail, "JPushInterface.ACTION_CONNECTION_CHANGE:\ttrue" + tail),
                events.subList(events.size() - 4, events.size()));
    }

    @Test
    public void orderPushesRingTheirToneAndABadExtraDoesNothing() {
        // The ringtone is a static field, so it is cleared to make the null check below depend
        // only on this test's pushes.
        MyReceiver.mRingtone = null;
        idle();
        // The baseline count is taken after idle(), so anything still queued is already counted.
        int saved = events().size();
        push("NOTIFICATION_RECEIVED", "MSG_ID", "m0");
        push("NOTIFICATION_RECEIVED", "MSG_ID", "m0", "EXTRA", "not json");
        // Neither a received notification without an extra nor one whose extra is not JSON saves
        // an event or plays a sound.
        assertEquals(saved, events().size());
        assertNull(MyReceiver.mRingtone);

        push("NOTIFICATION_RECEIVED", "EXTRA", ORDER);
        // The ringtone's URI ends with the raw resource id, so the id shows which sound was
        // chosen: ORDER_P maps to the incoming-order tone.
        assertTrue(MyReceiver.mRingtone.getUri().toString().endsWith("/" + R.raw.tfincomingorder));
        // ORDER_C switches the tone to the cancel sound.
        push("NOTIFICATION_RECEIVED", "EXTRA", "{\"event\":\"ORDER_C\",\"is_cancel_print\":false}");
        assertTrue(MyReceiver.mRingtone.getUri().toString().endsWith("/" + R.raw.cancel_order));
        // Only the two pushes with valid JSON extras were logged, hence exactly two more events.
        assertEquals(saved + 2, events().size());
    }

    @Test
    public void openingANotificationOpensTheMainScreenWithItsExtrasAndStopsTheSound() {
        MainNoX5Activity main = main();
        push("NOTIFICATION_RECEIVED", "EXTRA", ORDER);
        assertTrue(MyReceiver.mRingtone.isPlaying());
        // Clears what main has already started so that next(main) returns the activity the open
        // starts.
        allStarted(main);
        push("NOTIFICATION_OPENED", "EXTRA", ORDER);
        Intent opened = next(main);
        assertEquals(MainNoX5Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ORDER, opened.getStringExtra("cn.jpush.android.EXTRA"));
        // CLEAR_TOP brings back the running main screen instead of stacking a new one.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Opening the notification stops the tone started by the received one.
        assertFalse(MyReceiver.mRingtone.isPlaying());
    }

    @Test
    public void customMessageReachesThePage() {
        main();
        push("MESSAGE_RECEIVED", "MESSAGE", "order 7 paid");
        // A custom message's text is passed to the page as the argument of handlePushNotify,
        // wrapped in single quotes.
        assertEquals("javascript:appback.handlePushNotify('order 7 paid')", lastPageUrl());
    }

    @Test
    public void mainScreenStartDropsOtherDaysLogEvents() {
        // One event dated in the past and one dated today, to show which survive the main screen's
        // start.
        for (String date : new String[]{"2020-01-01", CommonUtils.getDate()}) {
            LogEvent event = new LogEvent();
            event.setEvent("on " + date);
            event.setDate(date);
            event.save();
        }
        main();
        List<String> events = events();
        // An event saved with only its text and date reads back with "null" in the phone, topics,
        // battery, device and last fields.
        assertTrue(events.contains("on " + CommonUtils.getDate() + "|null|null|null|" + CommonUtils.getDate() + "|null|null"));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("on 2020")));
    }

    @Test
    public void phoneSetupPromptIsRememberedAndLeadsToBothSettingsPages() {
        MainNoX5Activity main = main();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为帮助您正常接单，请完成手机基本设置", shadowOf(prompt).getMessage().toString());
        allStarted(main);
        // Accepting the prompt stores the havesetphone flag and opens the phone-setup screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().getSharedPreferences("keloopcustomer", 0).getBoolean("havesetphone", false));
        PhoneSetUpActivity setup = start(PhoneSetUpActivity.class, next(main));
        setup.findViewById(R.id.app_settings_btn).performClick();
        Intent appSettings = next(setup);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // Both settings pages are opened for this app's own package through a package: data URI.
        assertEquals("package:com.velvefen.customer", appSettings.getDataString());
        setup.findViewById(R.id.battery_btn).performClick();
        Intent battery = next(setup);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.velvefen.customer", battery.getDataString());

        // Reset so that a dialog found below can only come from the second start.
        ShadowAlertDialog.reset();
        main();
        // The stored flag stops the prompt from showing again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
