/*
 * Names the file after the URL's last path segment and hands the download to OkHttpUtils with a
 * FileCallBack that writes into public Pictures. One toast reports the outcome either way, and a
 * successful save is also passed to the media scanner.
 */
package com.velvefen.customer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

/**
 * Downloads an image from the page into the public Pictures folder and tells the media scanner.
 */
public class ImageDownloadHelper {
    private final Context context;
    private final String url;

    public ImageDownloadHelper(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void startDownload() {
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        String name = Uri.parse(url).getLastPathSegment();
        // A missing segment, or one without a dot, is replaced by the current time in milliseconds
        // plus ".jpg".
        if (name == null || !name.contains(".")) {
            name = System.currentTimeMillis() + ".jpg";
        }
        OkHttpUtils.get().url(url).build().execute(new FileCallBack(dir, name) {
            @Override
            public void onError(Call call, Exception e, int id) {
                Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(File response, int id) {
                // The scan broadcast makes the saved file show up in the gallery without waiting
                // for a later media scan.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(response)));
                Toast.makeText(context, "图片已保存到 " + response.getPath(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
