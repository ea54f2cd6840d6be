/*
 * Dispatches an action described in JSON to the screen that handles it. The String overload parses
 * the text and passes the object to the JSONObject overload, which switches on action_type. Only
 * EnterLiveVideo is handled: the whole object is re-serialised and passed to AliyunPlayer.player,
 * and any other type does nothing.
 */
package com.calnovan.common;

import android.app.Activity;
import android.text.TextUtils;

import com.calnovan.modules.aliyunplayer.constants.AliyunPlayer;
import com.calnovan.utils.JSONUtils;

import org.json.JSONObject;

import timber.log.Timber;

public class UIHelper {
    // 启动wb action
    public static void startWbAction(Activity activity, String actionData) {
        if(!TextUtils.isEmpty(actionData) && activity != null) {
            startWbAction(activity, JSONUtils.getJSONObject(actionData));
        }
    }

    // 启动wb Action
    public static void startWbAction(Activity activity, JSONObject actionObj) {
        Timber.i("startWbAction >>> actionObj = %s", actionObj);
        if(activity != null && actionObj != null) {
            // A missing action_type reads as an empty string through optString, so it matches no
            // case and nothing is launched.
            switch (actionObj.optString("action_type")) {
                case "EnterLiveVideo":
                    AliyunPlayer.player(activity, actionObj.toString());
                    break;
            }
        }
    }
}
