// Stands in for the Aliyun player SDK (not served): an error the player reports.
package com.aliyun.player.bean;

public class ErrorInfo {
    private final int mCode;
    private final String mExtra;
    private final String mMsg;

    public ErrorInfo(int code, String extra, String msg) {
        mCode = code;
        mExtra = extra;
        mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public String getExtra() {
        return mExtra;
    }

    public String getMsg() {
        return mMsg;
    }
}
