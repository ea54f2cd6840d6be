// Stands in for the Aliyun player SDK (not served): what the player learnt of the prepared media.
package com.aliyun.player.nativeclass;

public class MediaInfo {
    private final int mDuration;

    public MediaInfo(int duration) {
        mDuration = duration;
    }

    /**
     * In ms.
     */
    public int getDuration() {
        return mDuration;
    }
}
