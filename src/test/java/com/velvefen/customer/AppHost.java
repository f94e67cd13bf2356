package com.velvefen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, in Robolectric: the host creates MyApplication and the launcher
 * StartActivity, which checks for an update and moves on; it prints each screen it reaches.
 * Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws InterruptedException {
        // setup() runs onCreate through onResume, so the version text is in place before it is
        // printed.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("StartActivity: " + ((TextView) start.findViewById(R.id.servison_tv)).getText());
        // The launcher's network check is posted 300 ms after onCreate; idleFor moves the looper
        // clock past it without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = null;
        // Up to 1000 rounds of 20 ms, about 20 s, for the work off the main thread to end in a
        // started screen; next stays null if none comes.
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        System.out.println("next screen: " + (next == null ? "none" : next.getComponent().getShortClassName()));
        if (next != null && next.getComponent().getClassName().equals(MainNoX5Activity.class.getName())) {
            // The started intent is passed on, so the main screen gets the extras the launcher
            // gave it.
            Robolectric.buildActivity(MainNoX5Activity.class, next).setup();
            System.out.println("MainNoX5Activity loads: " + shadowOf(MainNoX5Activity.webView).getLastLoadedUrl()
                    + " with the bridge \"lingdian\": " + (shadowOf(MainNoX5Activity.webView).getJavascriptInterface("lingdian") != null));
        }
    }
}
