package com.velvefen.customer.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileUtils {

    /**
     * Makes the folder and returns the file's full path. A savePath that is not already under
     * external storage (such as "/save") is taken as a folder at its root.
     */
    public static String getSaveFileFullPath(String savePath, String fileName) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // "/save" becomes "/save" under external storage; a path already under it is kept as it
        // is.
        File dir = new File(savePath.startsWith(root) ? savePath : root + savePath);
        // A folder that already exists is fine here.
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    /** Free bytes on external storage. */
    public static long getSDFreeSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
