package com.velvefen.customer.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the update address for the newest version. The answer is JSON:
 * {"versionName":"1.0.2","url":"<apk address>","des":"<what is new>"}. A higher version sends
 * 2011 with the apk address as obj and "des" in the data; the same or a lower one, or any failure,
 * sends 2012.
 */
public class CheckUpdateThread extends Thread {
    private final Handler handler;
    private final String currentVersion;
    private final String url;

    public CheckUpdateThread(Handler handler, String currentVersion, String url) {
        this.handler = handler;
        this.currentVersion = currentVersion;
        this.url = url;
    }

    @Override
    public void run() {
        Message msg = Message.obtain();
        // Set to 2012 first, so every path that fails still sends "no update".
        msg.what = 2012;
        // The 15 s limit covers the whole call, including reading the body.
        OkHttpClient client = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // The body is parsed before the status check, so a body that isn't JSON throws and
            // ends as 2012.
            JSONObject answer = JSON.parseObject(response.body().string());
            // A missing or non-numeric versionName throws in compareVersion and ends as 2012.
            if (response.isSuccessful() && compareVersion(answer.getString("versionName"), currentVersion) > 0) {
                msg.what = 2011;
                msg.obj = answer.getString("url");
                Bundle data = new Bundle();
                // A missing "des" is sent as an empty text.
                data.putString("des", answer.getString("des") == null ? "" : answer.getString("des"));
                msg.setData(data);
            }
        } catch (Exception e) {
            Log.e("check update: " + e);
        }
        // Exactly one message is always sent, on the handler's thread.
        handler.sendMessage(msg);
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    private static int compareVersion(String a, String b) {
        // Parts are compared as numbers: "1.10" is above "1.9", and "1.2" equals "1.2.0".
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0,
                    i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
