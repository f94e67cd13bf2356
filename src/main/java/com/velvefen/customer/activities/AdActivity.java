/*
 * Shows the saved ad.jpg from app files and then leaves for the main screen in one of two ways:
 * when the "adTime" delay ends, or when the image is tapped. Both exits go through openMain, which
 * first clears any pending delayed post, so the main screen is started only once.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.velvefen.customer.R;
import com.velvefen.customer.utils.SharedPreferenceUtil;

import java.io.File;

/**
 * Shows the ad image the page saved (setAdParam) for "adTime" seconds, then the main screen. A tap
 * on the image opens the main screen with the ad's address ("adUrl", "adUrlType").
 */
public class AdActivity extends BaseActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        ImageView image = findViewById(R.id.ad_image);
        image.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), "ad.jpg").getPath()));
        image.setOnClickListener(v -> openMain(mainIntent()
                .putExtra("adUrl", SharedPreferenceUtil.getString("adUrl"))
                .putExtra("adUrlType", SharedPreferenceUtil.getInt("adUrlType"))));
        // adTime counts seconds: 3 gives a 3000 ms delay. Multiplying by 1000L makes the result a
        // long.
        handler.postDelayed(() -> openMain(mainIntent()), SharedPreferenceUtil.getInt("adTime") * 1000L);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout so it cannot start the main screen after this screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Intent mainIntent() {
        // Android 8.0 and later get MainNoX5Activity; older releases get MainX5Activity, which is
        // the same screen.
        return new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);
    }

    private void openMain(Intent intent) {
        handler.removeCallbacksAndMessages(null);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
