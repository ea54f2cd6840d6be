package com.calnovan.modules.aliyunplayer.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast, reused, so repeated messages replace each other instead of queueing.
 */
public class FixedToastUtils {

    private static Toast sToast;

    public static void show(Context context, int resId) {
        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(resId);
        }
        sToast.show();
    }
}
