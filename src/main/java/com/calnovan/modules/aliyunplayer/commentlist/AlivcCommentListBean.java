package com.calnovan.modules.aliyunplayer.commentlist;

import com.calnovan.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One danmu, as the danmu server sends it on the socket and in its lists:
 * {"id", "uid", "name", "text", "videoTime", ...}. Missing keys read as "" and 0.
 */
public class AlivcCommentListBean {

    private String id = "";
    private String uid = "";
    private String name = "";
    private String text = "";
    private long videoTime = 0;

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public long getVideoTime() {
        return videoTime;
    }

    /**
     * Unparsable content gives an empty bean, whose empty text callers drop.
     */
    public static AlivcCommentListBean getAlivcCommentListBean(String content) {
        return getAlivcCommentListBean(JSONUtils.getJSONObject(content));
    }

    static AlivcCommentListBean getAlivcCommentListBean(JSONObject danmuObj) {
        AlivcCommentListBean bean = new AlivcCommentListBean();
        bean.id = JSONUtils.getString(danmuObj, "id");
        bean.uid = JSONUtils.getString(danmuObj, "uid");
        bean.name = JSONUtils.getString(danmuObj, "name");
        bean.text = JSONUtils.getString(danmuObj, "text");
        bean.videoTime = JSONUtils.getLong(danmuObj, "videoTime");
        return bean;
    }

    /**
     * Reads data.list of a danmu answer, oldest first. A page asked for in reverse comes newest
     * first, so reverse turns it around. Never null.
     */
    public static List<AlivcCommentListBean> getOldDanmu(boolean reverse, JSONObject message) {
        List<AlivcCommentListBean> list = new ArrayList<>();
        JSONArray danmuArray = JSONUtils.getJSONArray(JSONUtils.getJSONObject(message, "data"), "list");
        if (danmuArray != null) {
            for (int i = 0; i < danmuArray.length(); i++) {
                list.add(getAlivcCommentListBean(danmuArray.optJSONObject(i)));
            }
        }
        if (reverse) {
            Collections.reverse(list);
        }
        return list;
    }

    /**
     * The cursor of the page before the one in this answer: data.cursorId.
     */
    public static String getNextPageCursorId(JSONObject message) {
        return JSONUtils.getString(JSONUtils.getJSONObject(message, "data"), "cursorId");
    }
}
