/*
 * The two screen modes of the player view: small and full screen.
 */
package com.calnovan.modules.aliyunplayer.widget;

public enum AliyunScreenMode {
    Small,
    Full
}
