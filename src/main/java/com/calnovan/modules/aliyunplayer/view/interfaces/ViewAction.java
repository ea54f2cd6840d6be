package com.calnovan.modules.aliyunplayer.view.interfaces;

import com.calnovan.modules.aliyunplayer.widget.AliyunScreenMode;

/**
 * 播放器控制栏接口视图切换
 */
public interface ViewAction {
    /**
     * Passed to hide() so an implementation can choose between the normal hide and the end style.
     */
    enum HideType {
        /**
         * 正常模式
         */
        Normal,
        /**
         * 结束的样式
         */
        End,
    }

    /**
     * 隐藏视图
     * @param hideType 隐藏的类型
     */
    void hide(HideType hideType);

    /**
     * 展示视图
     */
    void show();

    /**
     * 重置
     */
    void reset();

    /**
     * 设置全屏状态
     *
     * @param mode 当前屏幕状态
     */
    void setScreenModeStatus(AliyunScreenMode mode);
}
