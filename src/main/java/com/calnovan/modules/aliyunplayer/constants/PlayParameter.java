package com.calnovan.modules.aliyunplayer.constants;

/**
 * The source the player screen plays now.
 */
public class PlayParameter {

    public static String PLAY_PARAM_URL = "";

    public static String PLAY_PARAM_TYPE = "";
}
