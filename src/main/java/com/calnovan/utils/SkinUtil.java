package com.calnovan.utils;

import android.content.Context;

import com.calnovan.R;

/**
 * The app's theme colour, as a resource id and as "#RRGGBB".
 */
public class SkinUtil {

    public static int getThemeColorId(Context context) {
        return R.color.theme_color;
    }

    public static String getThemeColorString(Context context) {
        return String.format("#%06X", 0xFFFFFF & context.getColor(getThemeColorId(context)));
    }
}
