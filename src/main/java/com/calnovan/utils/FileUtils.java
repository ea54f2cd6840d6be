package com.calnovan.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    public static boolean checkFilePathExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The file name an address ends with, without its query: ".../rtsrn_1.0.1_20261216.apk?x=1"
     * gives "rtsrn_1.0.1_20261216.apk". An empty address gives "".
     */
    public static String getPathName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }
}
