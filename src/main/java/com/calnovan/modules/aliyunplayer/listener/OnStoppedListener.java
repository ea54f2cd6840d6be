/*
 * Listener with a single onStop callback that takes no arguments.
 */
package com.calnovan.modules.aliyunplayer.listener;

public interface OnStoppedListener {
    void onStop();
}
