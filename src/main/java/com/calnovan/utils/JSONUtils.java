/*
 * Each reader checks its container for null and otherwise defers to the matching org.json opt
 * call, so callers can chain lookups on a server answer, like getString(getJSONObject(root,
 * "data"), "name"), without a check at each step. getInt keeps only the integer part of a decimal,
 * so 3.7 reads as 3.
 */
package com.calnovan.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON readers: a null object, a missing key or a value of another type gives null for
 * objects and arrays, "" for strings, 0 for numbers and false for booleans.
 */
public class JSONUtils {

    /**
     * Empty or null text returns null before any parsing, and malformed text prints the stack
     * trace and also returns null, so the caller cannot tell the two cases apart.
     */
    public static JSONObject getJSONObject(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        return jsonObject == null ? null : jsonObject.optJSONObject(key);
    }

    public static JSONObject getJSONObject(JSONArray jsonArray, int index) {
        return jsonArray == null ? null : jsonArray.optJSONObject(index);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
        return jsonObject == null ? null : jsonObject.optJSONArray(key);
    }

    public static String getString(JSONObject jsonObject, String key) {
        return jsonObject == null ? "" : jsonObject.optString(key);
    }

    public static int getInt(JSONObject jsonObject, String key) {
        return jsonObject == null ? 0 : jsonObject.optInt(key);
    }

    public static long getLong(JSONObject jsonObject, String key) {
        return jsonObject == null ? 0 : jsonObject.optLong(key);
    }

    public static boolean getBoolean(JSONObject jsonObject, String key) {
        return jsonObject != null && jsonObject.optBoolean(key);
    }
}
