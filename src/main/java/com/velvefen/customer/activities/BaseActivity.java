package com.velvefen.customer.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.utils.SharedPreferenceUtil;

/**
 * Base of the app's own screens: they take the status bar colour the page has chosen.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unset or malformed colour makes parseColor throw; the screen then keeps its default
        // status bar and still opens.
        try {
            StatusBarUtil.setColor(this, Color.parseColor(SharedPreferenceUtil.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
