/*
 * Every getter and setter opens the same private preferences file by name and reads or writes one
 * key. Setters use apply(), so they return at once and write to disk in the background, while
 * later reads in the process already see the new value.
 */
package com.calnovan.common.shareprefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnovan.utils.JSONUtils;

import org.json.JSONObject;

/**
 * The app's common settings, kept in one SharedPreferences file.
 */
public class WbSharedUtil {
    private static final String SHARED_NAME = "wb_common";

    private static SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is kept under the key.
     */
    public static JSONObject getComJosn(Context context, String key) {
        return JSONUtils.getJSONObject(getShared(context).getString(key, ""));
    }

    /**
     * A null value removes the key.
     */
    public static void setComJosn(Context context, String key, JSONObject value) {
        if (value == null) {
            // The key is removed rather than a "null" text being stored, so a later read finds it
            // absent.
            getShared(context).edit().remove(key).apply();
        } else {
            getShared(context).edit().putString(key, value.toString()).apply();
        }
    }

    public static int getComInt(Context context, String key) {
        // Reading a key that was stored with another type makes SharedPreferences throw
        // ClassCastException.
        return getShared(context).getInt(key, 0);
    }

    public static void setComInt(Context context, String key, int value) {
        getShared(context).edit().putInt(key, value).apply();
    }

    public static long getComLong(Context context, String key) {
        return getShared(context).getLong(key, 0);
    }

    public static void setComLong(Context context, String key, long value) {
        getShared(context).edit().putLong(key, value).apply();
    }

    public static String getComString(Context context, String key) {
        return getShared(context).getString(key, "");
    }

    public static void setComString(Context context, String key, String value) {
        getShared(context).edit().putString(key, value).apply();
    }
}
