/*
 * Both getters read the app's own PackageInfo through a single lookup with flags 0. When that
 * lookup fails, they fall back to the defaults.
 */
package com.calnovan.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app's version, as the manifest gives it; "" and 0 when it can't be read.
 */
public class AppVersion {

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionName can be absent from the manifest, so a null name is also mapped to "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is only printed, and null then selects the getters' defaults.
            e.printStackTrace();
            return null;
        }
    }
}
