/*
 * Finds or creates folders for cache, camera, gif and download files, and builds timestamped File
 * objects inside them without creating the files. The shared lookup is getCacheDirectory, which
 * prefers the app's external cache when storage is mounted and the write permission is held. It
 * then falls back to the internal cache and finally to a path built from the package name. Folder
 * getters create missing folders and return null when that fails, and the file getters pass that
 * null on. File names come from getTempFileName.
 */
package com.calnovan.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * @description 获取工具类
 */

public final class WBStorageUtils {
    private static final String TAG = "WBStorageUtils";
    /**
     * Permission checked by hasExternalStoragePermission before the external cache is preferred.
     */
    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount, or no media, gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Readable also accepts a read-only mount, unlike isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean hasExternalStoragePermission(@NonNull Context context) {
        // checkCallingOrSelfPermission passes if either the current calling process or this app
        // itself holds the permission.
        int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageAvailable(Context context) {
        // Needs both a writable mount and the granted permission; either one alone gives false.
        return isExternalStorageWritable() && hasExternalStoragePermission(context);
    }

    /**
     * The postfix serves as both prefix and extension, so "png" gives "png_yyyyMMdd_HHmmss.png"
     * filled with the current time. An empty or null postfix falls back to the JPEG form. Names
     * are distinct only to the second, so two calls within one second give the same name.
     */
    public static String getTempFileName(String postfix) {
        if(TextUtils.isEmpty(postfix)) {
            return getTempFileName();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = postfix + "_" + timeStamp + "." + postfix;
        Timber.i("getTempFileName >>> fileName = %s", fileName);
        return fileName;
    }

    public static String getTempFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Gives "JPEG_" plus the timestamp plus ".jpg".
        return String.format("JPEG_%s.jpg", timeStamp);
    }

    public static File getExternalCacheDir(Context context) {
        // getExternalCacheDir can itself return null when external storage is unavailable, and
        // that null is returned as is. Only a folder that exists or was just created is returned
        // otherwise.
        File dir = context.getExternalCacheDir();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static File getExternalCacheDir(String dirName) {
        // The folder is made under the root of shared external storage, and dirName may hold
        // nested segments since mkdirs creates every missing level.
        File folderFile = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!folderFile.exists() && !folderFile.mkdirs()) {
            return null;
        }
        return folderFile;
    }

    public static File getExternalCacheDir(Context context, String dirName) {
        // If the context has no external cache folder, the null parent makes java.io.File treat
        // dirName as a relative path.
        File folderFile = new File(context.getExternalCacheDir(), dirName);
        if (!folderFile.exists() && !folderFile.mkdirs()) {
            return null;
        }
        return folderFile;
    }

    public static File getCameraDir() {
        // Resolves to the Camera folder inside the public DCIM directory, creating it and any
        // missing parents.
        File folderFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        if (!folderFile.exists() && !folderFile.mkdirs()) {
            return null;
        }
        return folderFile;
    }

    /**
     * 获取缓存Directory
     */
    public static File getCacheDirectory(@NonNull Context context) {
        return getCacheDirectory(context, true);
    }

    /**
     * 获取缓存Directory，可知定义外部优先
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;

        // Environment.MEDIA_MOUNTED -- 判断是内部的还是外部的， preferExternal 判断是否是外部优先
        // 有这些条件才使用外部存储，否则使用内部
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && hasExternalStoragePermission(context)) {
            appCacheDir = getExternalCacheDir(context);
        }

        // 外部存储获取不到时，尝试获取当前目录
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        // 当前目录还是为空就通过包名直接构造目录
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            appCacheDir = new File(cacheDirPath);
        }

        return appCacheDir;
    }

    public static File getIndividualCacheDirectory(Context context) {
        File cacheDir = getCacheDirectory(context);
        if (!cacheDir.exists()) {
            // mkdir creates only the last path level, so this fails and returns null if the parent
            // folders are missing too.
            if (!cacheDir.mkdir()) {
                return null;
            }
        }

        return cacheDir;
    }

    /**
     * Builds the File only; nothing is created on disk. An empty name, or a cache folder that
     * cannot be made, gives null.
     */
    public static File getIndividualCacheFile(Context context, String fileName) {
        Timber.i("getIndividualCacheFile >>> fileName = %s", fileName);
        if(TextUtils.isEmpty(fileName)) {
            return null;
        }

        // A null here means the cache folder could neither be found nor created.
        File cacheDir = WBStorageUtils.getIndividualCacheDirectory(context);
        if (cacheDir == null) {
            return null;
        }
        File cacheFile = new File(cacheDir, fileName);
        Timber.i("getIndividualCacheFile >>> getAbsolutePath = %s", cacheFile.getAbsolutePath());
        return cacheFile;
    }

    /**
     * 获取指定图片缓存文件
     */
    public static File getImageCacheFile(Context context, String postfix) {
        Timber.i("getImageCacheFile >>> suffix = %s", postfix);
        // An empty postfix becomes "jpg", so getTempFileName never takes its JPEG fallback here.
        // An empty input gives "jpg_<timestamp>.jpg" rather than "JPEG_<timestamp>.jpg".
        postfix = TextUtils.isEmpty(postfix) ? "jpg" : postfix;
        String tempImageName = getTempFileName(postfix);
        return WBStorageUtils.getIndividualCacheFile(context, tempImageName);
    }

    public static File getIndividualCacheFile(Context context) {
        // Uses the "JPEG_<timestamp>.jpg" name inside the cache folder from
        // getIndividualCacheDirectory.
        String tempImageName = WBStorageUtils.getTempFileName();
        return WBStorageUtils.getIndividualCacheFile(context, tempImageName);
    }

    public static File getExternalCacheFile(String fileName) {
        if(TextUtils.isEmpty(fileName)) {
            return null;
        }

        // The folder name is fixed, so every file from this method lands in one folder at the root
        // of shared external storage.
        File cacheDir = getExternalCacheDir("peopledy");
        if (cacheDir == null) {
            return null;
        }
        File cacheFile = new File(cacheDir, fileName);
        Timber.i("getExternalCacheFile >>> getAbsolutePath = %s", cacheFile.getAbsolutePath());
        return cacheFile;
    }

    /**
     * 获取系统Camera目录保存图片，后缀默认为.jpg
     */
    public static File getCameraFile() {
        String tempImageName = WBStorageUtils.getTempFileName();
        // The returned File is not created; only its Camera folder is. Null when that folder cannot
        // be made.
        File folderFile = getCameraDir();
        if (folderFile == null) {
            return null;
        }
        File cacheFile = new File(folderFile, tempImageName);
        Timber.i("getCameraFile >>> getAbsolutePath = %s", cacheFile.getAbsolutePath());
        return cacheFile;
    }

    /**
     * 获取系统Camera目录保存图片，可指定后缀
     */
    public static File getCameraFile(String postfix) {
        // An empty or null postfix yields "JPEG_<timestamp>.jpg" through getTempFileName.
        String tempImageName = getTempFileName(postfix);
        File folderFile = getCameraDir();
        if (folderFile == null) {
            return null;
        }
        File cacheFile = new File(folderFile, tempImageName);
        Timber.i("getCameraFile >>> getAbsolutePath = %s", cacheFile.getAbsolutePath());
        return cacheFile;
    }

    /**
     * 获得gif缓存目录
     */
    public static File getGifCacheDir(Context context) {
        File cacheDir = getCacheDirectory(context);
        // Like getDownloadsCacheDir, this creates a single subfolder under getCacheDirectory. It
        // returns null when mkdir fails, for example because the cache folder itself is missing.
        File gifDir = new File(cacheDir.getAbsolutePath() + "/gifs");
        if (!gifDir.exists()) {
            if (!gifDir.mkdir()) {
                return null;
            }
        }

        return gifDir;
    }

    /**
     * 获得下载目录
     * @return 下载目录
     */
    public static File getDownloadsCacheDir(Context context) {
        File cacheDir = getCacheDirectory(context);
        File downloadDir = new File(cacheDir.getAbsolutePath() + "/Downloads");
        if (!downloadDir.exists()) {
            if (!downloadDir.mkdir()) {
                return null;
            }
        }

        return downloadDir;
    }

    /**
     * 获得下载缓存文件
     */
    public static File getDownloadsCacheFile(Context context) {
        // Uses the "JPEG_<timestamp>.jpg" name, so it never hits the empty-name check.
        return getDownloadsCacheFile(context, getTempFileName());
    }

    /**
     * 参见 {@link WBStorageUtils#getDownloadsCacheFile(Context, String, boolean)}
     * 获得下载缓存文件
     */
    public static File getDownloadsCacheFile(Context context, String fileName) {
        return getDownloadsCacheFile(context, fileName, false);
    }

    /**
     * 获得下载缓存文件，overwrite 参数未使用
     */
    public static File getDownloadsCacheFile(Context context, String fileName, boolean overwrite) {
        if(TextUtils.isEmpty(fileName)) {
            return null;
        }

        File cacheDir = getDownloadsCacheDir(context);
        if (cacheDir == null) {
            return null;
        }
        // Whether a file with this name already exists is not checked; the caller gets the same
        // File either way.
        File cacheFile = new File(cacheDir, fileName);
        Timber.i("getDownloadsCacheFile >>> getAbsolutePath = %s", cacheFile.getAbsolutePath());
        return cacheFile;
    }
}
