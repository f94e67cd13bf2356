package com.velvefen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BTPrinterCommunication;
import com.velvefen.customer.btprint.BlueToothPrintManagerThread;
import com.velvefen.customer.btprint.LingDianPrintConstant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the tests: the app runs in Robolectric with its own addresses answered by TestServer.
 * The print manager thread, the printer link and the app's statics outlive a test, so each test
 * ends with them closed or emptied.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * As a rule, the server starts and stops around every test.
     */
    @Rule
    public TestServer server = new TestServer();

    /**
     * Every controller start makes, so closeAll can tear down the screens still alive.
     */
    protected final List<ActivityController<?>> started = new ArrayList<>();

    /** The phone's ringer is on and plays the app's two order tones (Robolectric's media player must be told). */
    @Before
    public void tonesPlayable() {
        // The ring stream is set to 5 before any screen plays a tone, so a tone is never played at
        // zero volume.
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        for (int tone : new int[]{R.raw.tfincomingorder, R.raw.cancel_order}) {
            Uri uri = Uri.parse("android.resource://" + app().getPackageName() + "/" + tone);
            // Robolectric's media player rejects a source it has no info for; each tone is
            // registered as 500 ms long and ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (up to 10 s), as work on other threads ends. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 500 rounds of 20 ms make the 10 s. The check follows each idle, so callbacks that other
        // threads posted to the main thread have already run.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than cutting the wait short unnoticed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, resume and visible before the test
        // touches it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the launcher and lets its network check, 300 ms after onCreate, run. */
    protected StartActivity launch(Intent intent) {
        StartActivity start = start(StartActivity.class, intent);
        // idleFor moves the looper clock, so the 300 ms delay passes at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return start;
    }

    protected MainNoX5Activity main() {
        return start(MainNoX5Activity.class, null);
    }

    /** The bridge the main screen gives its page as "lingdian". */
    protected static MainNoX5Activity.WebAppInterface page() {
        // webView is static and belongs to the main screen created last; the result is null until
        // that screen has added the bridge.
        return (MainNoX5Activity.WebAppInterface) shadowOf(MainNoX5Activity.webView).getJavascriptInterface("lingdian");
    }

    protected static String lastPageUrl() {
        return shadowOf(MainNoX5Activity.webView).getLastLoadedUrl();
    }

    /** The activity started most recently by any screen, waiting for one. */
    protected static Intent next(Activity from) {
        // A one-element array lets the lambda keep the intent it took, since taking it removes it
        // from the queue.
        Intent[] next = new Intent[1];
        waitFor("an activity started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Every activity the given one has started, most recent first. */
    protected static List<Intent> allStarted(Activity from) {
        List<Intent> intents = new ArrayList<>();
        // Tests call this to empty the queue before a call, so that next returns only what that
        // call started.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    /** A push as the push service broadcasts it: action cn.jpush.android.intent.NAME, then extras key, value. */
    protected static void push(String name, String... extras) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent("cn.jpush.android.intent." + name).setPackage(app().getPackageName());
        // Extras come in key, value pairs; an odd count throws at the last key. "EXTRA" becomes
        // the extra "cn.jpush.android.EXTRA".
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("cn.jpush.android." + extras[i], extras[i + 1]);
        }
        app().sendBroadcast(intent);
        idle();
    }

    /** The log events saved so far, as "event|userTel|topics|phoneBattery|date|deviceId|appFlag". */
    protected static List<String> events() {
        List<String> rows = new ArrayList<>();
        // Opened read-only; try-with-resources closes the cursor and then the database, even when
        // a query fails.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("litepal.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT event, userTel, topics, phoneBattery, date, deviceId, appFlag FROM logevent ORDER BY id", null)) {
            while (c.moveToNext()) {
                // A null column reads as "null", and empty columns leave adjacent bars, e.g.
                // "MainNoX5Activity onDestroy|||80%|…".
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                for (int i = 1; i < 7; i++) {
                    row.append('|').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @After
    public void closeAll() {
        // Screens a test already destroyed, as MainScreenTest does, are skipped.
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The disconnect goes through the print thread and is waited for, so the link is down
        // before the thread quits.
        if (BlueToothPrintManagerThread.isConnected()) {
            Message msg = Message.obtain();
            msg.what = LingDianPrintConstant.cDisconnectBTPrinter;
            BlueToothPrintManagerThread.getInstance().sendMsg(msg);
            waitFor("the printer disconnected", () -> !BlueToothPrintManagerThread.isConnected());
        }
        BlueToothPrintManagerThread.quitThread();
        new BTPrinterCommunication().disconnect();
        // process-wide state, empty again in the next test's new process
        MyApplication.userTel = "";
        MyApplication.topics = "";
        MyApplication.batteryLevel = "";
    }
}
