// Stands in for the Aliyun player SDK (not served): the player's settings.
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public int mMaxDelayTime = 5000;
    public boolean mEnableSEI = false;
}
