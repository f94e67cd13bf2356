/*
 * Robolectric tests of the ad path end to end. The page's setAdParam stores an image served by the
 * mock server, the next start routes to AdActivity, and the ad screen hands over to the main
 * screen by timeout or by tap. The server, screen and page helpers come from AppTest.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.velvefen.customer.activities.AdActivity;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.utils.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;

/** The ad the page sets up, shown by the next start. */
public class AdTest extends AppTest {

    @Test
    public void adFromThePageShowsOnTheNextStartForItsTimeThenTheMainScreen() {
        // A 4x4 solid red PNG lets the test check the decoded image through one pixel.
        // BitmapFactory reads it by content even though it is saved as ad.jpg.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answer("/ad.jpg", new MockResponse().setBody(new Buffer().write(png.toByteArray())))
                .answer("/app/version", "{\"versionName\":\"1.0.1\"}");
        MainNoX5Activity mainScreen = main();
        // The 3 is the display time in seconds; the timing checks below rely on it.
        page().setAdParam("https://api.merchant.example/ad.jpg", 3, 1, "https://shop.merchant.example/promo");
        // The image is saved asynchronously, so the test polls until adImgUrl is stored before
        // checking the file.
        waitFor("the ad image saved", () -> !SharedPreferenceUtil.getString("adImgUrl").isEmpty());
        assertTrue(new File(app().getFilesDir(), "ad.jpg").length() > 0);
        allStarted(mainScreen);

        StartActivity start = launch(null);
        Intent adIntent = next(start);
        assertEquals(AdActivity.class.getName(), adIntent.getComponent().getClassName());

        AdActivity ad = start(AdActivity.class, adIntent);
        Bitmap shown = ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.ad_image)).getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(1, 1));
        // With adTime 3 the delay is 3000 ms: nothing has started at 2900 ms, and the main screen
        // starts once the clock reaches 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(ad).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent main = shadowOf(ad).getNextStartedActivity();
        // The Robolectric SDK here is Android 8.0 or later, so mainIntent picks MainNoX5Activity.
        assertEquals(MainNoX5Activity.class.getName(), main.getComponent().getClassName());
        // The timeout path carries no ad address; only a tap adds one.
        assertNull(main.getStringExtra("adUrl"));
        // openMain finishes the ad screen after starting the main screen.
        assertTrue(ad.isFinishing());
    }

    @Test
    public void tapOnTheAdOpensTheMainScreenOnTheAdAddress() {
        // Preferences are seeded directly. An adTime of 5 keeps the timeout pending when the tap
        // comes.
        SharedPreferenceUtil.putString("adUrl", "https://shop.merchant.example/promo");
        SharedPreferenceUtil.putInt("adUrlType", 1);
        SharedPreferenceUtil.putInt("adTime", 5);
        AdActivity ad = start(AdActivity.class, null);
        ad.findViewById(R.id.ad_image).performClick();
        Intent main = next(ad);
        assertEquals(1, main.getIntExtra("adUrlType", 0));
        start(MainNoX5Activity.class, main);
        // Type 1 loads the ad address in the main screen's own page.
        assertEquals("https://shop.merchant.example/promo", lastPageUrl());

        // Type 2 keeps the main page at its index and opens the ad address outside the app through
        // an ACTION_VIEW intent.
        MainNoX5Activity browserAd = start(MainNoX5Activity.class, new Intent(main).putExtra("adUrlType", 2));
        assertEquals("https://shop.merchant.example/index", lastPageUrl());
        assertNotNull(allStarted(browserAd).stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && "https://shop.merchant.example/promo".equals(i.getDataString())).findFirst().orElse(null));
    }
}
