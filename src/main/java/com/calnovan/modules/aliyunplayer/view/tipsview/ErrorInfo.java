package com.calnovan.modules.aliyunplayer.view.tipsview;

/**
 * The player screen's error state.
 */
public enum ErrorInfo {
    Normal,
    UnConnectInternet
}
