/*
 * Turns a File into a Uri that another app can open, choosing the scheme by Android version.
 */
package com.calnovan.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import timber.log.Timber;

/**
 * @description 获取工具类
 */

public final class WBFileUtils {
    /**
     * 获取URI根据目录
     * 适配 7.0
     */
    public static Uri getUriForFile(Context context, File dirFile) {
        if(dirFile == null) {
            Timber.i("getUriForFile >>> file = null");
            return null;
        }

        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Timber.i("getUriForFile >>> Build.VERSION_CODES.N");
            contentUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", dirFile);
        } else {
            contentUri = Uri.fromFile(dirFile);
        }
        Timber.i("getUriForFile >>> contentUri = %s", contentUri);
        return contentUri;
    }
}
