/*
 * Converts dp to pixels by screen density, rounding half up: 1dp at density 2.75 gives (int)(2.75
 * + 0.5) = 3.
 */
package com.calnovan.utils;

import android.content.Context;

/**
 * 像素转换
 */
public class PixelUtil {

    public static int dp2px(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
