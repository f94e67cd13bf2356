package com.velvefen.customer.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.velvefen.customer.R;

/**
 * Push settings: shows the topics this device is subscribed to, as the page passes them in
 * "topics".
 */
public class PushSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);
        String[] topics = getIntent().getStringArrayExtra("topics");
        TextView topicsView = findViewById(R.id.topics_tv);
        // No "topics" extra or an empty array shows the not-subscribed hint; otherwise there is
        // one topic per line.
        topicsView.setText(topics == null || topics.length == 0 ? "未订阅推送主题" : TextUtils.join("\n", topics));
    }
}
