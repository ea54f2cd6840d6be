/*
 * Callback that reports a push status and a network status, both as strings.
 */
package com.calnovan.modules.live;

public interface PushStausCallBack {
    void updateCallBack(String pushStatus, String netStatus);
}
