/*
 * Builds request envelopes for the danmu server and passes each one to WeiBangApi.reactRequestApi
 * along with a DataCallBack. Every method follows the same steps: put a route string and the type
 * "gsapi" on an outer JSONObject, nest the call's arguments under "dicParam", then send it with
 * the first argument as the request uid and true as the flag. The first four calls identify the
 * user with uid and token inside dicParam. The ban-list, forbid, ban and delete calls send a
 * constant sn field instead, and getChannelForbidStatus sends only the channel id. The methods
 * share no state and need no call order; deleteRecord is the only one that builds its own callback
 * instead of taking the caller's.
 */
package com.calnovan.modules.aliyunplayer.commentlist.core;

import com.calnovan.api.DataCallBack;
import com.calnovan.api.WeiBangApi;
import com.calnovan.modules.aliyunplayer.commentlist.AlivcCommentListBean;
import com.calnovan.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDanmuManager {

    /* 分配弹幕服务器 */
    public static void dispatch(String uid, String token, String channelId, final DataCallBack callBack) {
        // Asks which danmu server this user should use for channelId; all handling of the reply is
        // left to callBack.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/dispatch");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("uid", uid);
            jsonDicParam.put("token", token);
            jsonDicParam.put("channelId", channelId);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The uid argument is used twice: as the request uid for reactRequestApi and as the uid
        // field inside dicParam.
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }


    /* 获取旧弹幕 */
    public static void getOldDanmu(String uid, String token, String channelId, final DataCallBack callBack) {
        // Same shape as dispatch under a different route, with no cursor or size, unlike
        // getOldDanmuPage.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/getOldDanmu");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("uid", uid);
            jsonDicParam.put("token", token);
            jsonDicParam.put("channelId", channelId);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }

    /* 获取旧弹幕 分页 */
    public static void getOldDanmuPage(String uid, String token, String channelId, String cursorId, int size, boolean reverse, final DataCallBack callBack) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/getOldDanmuPage");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("uid", uid);
            jsonDicParam.put("token", token);
            jsonDicParam.put("channelId", channelId);
            // cursorId, size and reverse are passed through exactly as given; size goes out as a
            // JSON number and reverse as a JSON boolean, so their meaning is set by the server.
            jsonDicParam.put("cursorId", cursorId);
            jsonDicParam.put("size", size);
            jsonDicParam.put("reverse", reverse);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }


    /* 获取在线观看人数 */
    public static void getChannelUsersCount(String uid, String token, String channelId, final DataCallBack callBack) {
        // Asks for the online viewer count of channelId, with the same uid and token fields as
        // dispatch.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/getChannelUsersCount");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("uid", uid);
            jsonDicParam.put("token", token);
            jsonDicParam.put("channelId", channelId);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }


    /* 获取blackList */
    public static void getBanUserListChannel(String uid, String videoId, final DataCallBack callBack) {
        // The videoId argument is sent as channelId, so a video serves as the channel for the ban
        // list; the uid argument goes only to reactRequestApi, not into dicParam.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/getBanUserListChannel");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("sn", "YOUR_SERVER_SN");
            jsonDicParam.put("channelId", videoId);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }


    /* 获取全session的blackList */
    public static void getBanUserListGlobal(String uid, final DataCallBack callBack) {
        // There is no channel field, so this asks for the ban list across all channels, keyed only
        // by the constant sn.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/getBanUserListGlobal");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("sn", "YOUR_SERVER_SN");
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }


    /* 禁言/解禁 */
    public static void forbidChannel(String uid, String videoId, Boolean forbid, final DataCallBack callBack) {
        // One route covers both directions; the boxed forbid value decides whether videoId is
        // muted or unmuted.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/forbidChannel");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("sn", "YOUR_SERVER_SN");
            jsonDicParam.put("channelId", videoId);
            jsonDicParam.put("forbid", forbid);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }


    /* 获取禁言状态 */
    public static void getChannelForbidStatus(String uid, String videoId, final DataCallBack callBack) {
        // Unlike the other moderation calls, this sends neither sn nor token, only the channel id.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/getChannelForbidStatus");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("channelId", videoId);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(uid, true, jsonObject, callBack);
    }

    /* 禁言/添加到黑名主 */
    public static void banUserChannel(String adminUid, String videoId, Boolean forbid, Boolean clean, String VideoTitle, String forbidUid, String forbidName, String danmu, Long danmuTime, String adminName, final DataCallBack callBack) {
        // adminUid plays two roles: it is the request uid for reactRequestApi and also the
        // adminUid field. forbidUid becomes the uid field naming the banned user, forbid is sent
        // under the key ban, and danmu with danmuTime record the offending message.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/banUserChannel");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("sn", "YOUR_SERVER_SN");
            jsonDicParam.put("channelId", videoId);
            jsonDicParam.put("ban", forbid);
            jsonDicParam.put("clean", clean);
            jsonDicParam.put("videoTitle", VideoTitle);
            jsonDicParam.put("uid", forbidUid);
            jsonDicParam.put("name", forbidName);
            jsonDicParam.put("danmu", danmu);
            jsonDicParam.put("danmuTime", danmuTime);
            jsonDicParam.put("adminUid", adminUid);
            jsonDicParam.put("adminName", adminName);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(adminUid, true, jsonObject, callBack);
    }


    /* 全局禁言/添加到黑名主 */
    public static void banUserGlobal(String adminUid, Boolean forbid, Boolean clean, String VideoTitle, String forbidUid, String forbidName, String danmu, Long danmuTime, String adminName, final DataCallBack callBack) {
        // Same fields as banUserChannel except channelId, so the ban is not tied to one video.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/banUserGlobal");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("sn", "YOUR_SERVER_SN");
            jsonDicParam.put("ban", forbid);
            jsonDicParam.put("clean", clean);
            jsonDicParam.put("videoTitle", VideoTitle);
            jsonDicParam.put("uid", forbidUid);
            jsonDicParam.put("name", forbidName);
            jsonDicParam.put("danmu", danmu);
            jsonDicParam.put("danmuTime", danmuTime);
            jsonDicParam.put("adminUid", adminUid);
            jsonDicParam.put("adminName", adminName);
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(adminUid, true, jsonObject, callBack);
    }


    /* 消息删除 */
    public static void deleteRecord(String myUid, AlivcCommentListBean alivcCommentListBean) {
        // Deletes one message by the id taken from the comment bean; because it supplies its own
        // callback, the caller receives no result.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "rtslite/api/appDanmuManager/deleteRecord");
            jsonObject.put("type", "gsapi");

            JSONObject jsonDicParam = new JSONObject();
            jsonDicParam.put("id", alivcCommentListBean.getId());
            jsonDicParam.put("sn", "YOUR_SERVER_SN");
            jsonObject.put("dicParam", jsonDicParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WeiBangApi.reactRequestApi(myUid, true, jsonObject, new DataCallBack() {
            @Override
            public void responseData(JSONObject jsonObj) {
                JSONObject data = JSONUtils.getJSONObject(jsonObj, "data");
                boolean ok = JSONUtils.getBoolean(data, "ok");
            }
        });
    }
}
