/*
 * Turns the error object of a response into a bean with a code, message, display message and
 * notify type. The String overload converts the text with JSONUtils.getJSONObject and passes the
 * result to the JSONObject overload. A null object, or a response without an error object, yields
 * a bean whose code is 0 and whose strings are empty.
 */
package com.calnovan.modules.aliyunplayer.commentlist;

import com.calnovan.utils.JSONUtils;

import org.json.JSONObject;

public class ErrorBean {

    /**
     * error : {"code":0,"message":"","display_message":"","notify_type":""}
     */

    private int code = 0;
    private String message = "";
    private String displayMessage = "";
    private String notifyType = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    static public ErrorBean getErrorBean(String content) {
        return getErrorBean(JSONUtils.getJSONObject(content));
    }

    /**
     * Only the nested error object is read; keys at the top level are ignored. Missing keys inside
     * it fall back to 0 or an empty string through the opt getters.
     */
    static public ErrorBean getErrorBean(JSONObject dataObj) {
        ErrorBean errorBean = new ErrorBean();
        if (dataObj==null) {
            return errorBean;
        }

        JSONObject errorObj = dataObj.optJSONObject("error");
        if (errorObj != null) {
            errorBean.setCode(errorObj.optInt("code"));
            errorBean.setMessage(errorObj.optString("message"));
            errorBean.setDisplayMessage(errorObj.optString("display_message"));
            errorBean.setNotifyType(errorObj.optString("notify_type"));
        }

        return errorBean;
    }
}
