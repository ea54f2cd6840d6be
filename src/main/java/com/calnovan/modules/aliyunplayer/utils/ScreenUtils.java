package com.calnovan.modules.aliyunplayer.utils;

import android.content.Context;

public class ScreenUtils {

    /**
     * Width of the screen in px, in the current orientation.
     */
    public static int getWidth(Context context) {
        return com.calnovan.utils.ScreenUtils.getScreenWidth(context);
    }
}
