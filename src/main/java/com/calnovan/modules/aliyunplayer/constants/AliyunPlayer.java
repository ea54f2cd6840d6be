package com.calnovan.modules.aliyunplayer.constants;

import android.app.Activity;
import android.content.Intent;

import com.calnovan.modules.aliyunplayer.activity.AliyunPlayerActivity;

import timber.log.Timber;

public class AliyunPlayer {

    /**
     * Opens the player screen with the video info JSON as the extra "videoInfo".
     */
    public static void player(Activity activity, String videoInfoJson) {
        Timber.i("player >>> videoInfoJson = %s", videoInfoJson);
        Intent intent = new Intent(activity, AliyunPlayerActivity.class);
        intent.putExtra("videoInfo", videoInfoJson);
        activity.startActivity(intent);
    }
}
