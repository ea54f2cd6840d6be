package com.calnovan.modules.aliyunplayer.listener;

public interface OnChangeQualityListener {
    /**
     * The new quality's source is prepared.
     */
    void onChangeQualitySuccess(String finalQuality);

    void onChangeQualityFail(int code, String msg);
}
