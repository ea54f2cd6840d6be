package com.calnovan.modules.aliyunplayer.view.gesturedialog;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness, 0 to 255, as the player screen's window brightness uses it.
 */
public class BrightnessDialog {

    /**
     * The window's own brightness, or the system's when the window sets none.
     */
    public static int getActivityBrightness(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (lp.screenBrightness >= 0) {
            return (int) (lp.screenBrightness * 255);
        }
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }
}
