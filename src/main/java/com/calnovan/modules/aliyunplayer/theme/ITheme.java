package com.calnovan.modules.aliyunplayer.theme;

import com.calnovan.modules.aliyunplayer.widget.AliyunVodPlayerView;

/**
 * A view that follows the player's theme.
 */
public interface ITheme {
    void setTheme(AliyunVodPlayerView.Theme theme);
}
