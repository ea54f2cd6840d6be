package com.calnovan.modules.aliyunplayer.view.more;

/**
 * 播放速度枚举值，分别为
 * 1.0, 1.25, 1.5, 2.0
 */
public enum SpeedValue {
    /**普通*/
    One,
    /**1.25*/
    OneQuartern,
    /**1.5*/
    OneHalf,
    /**2.0*/
    Twice,
}
