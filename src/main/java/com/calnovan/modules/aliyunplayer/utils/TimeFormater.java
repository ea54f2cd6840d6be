/*
 * Formats a millisecond duration as minutes and seconds, adding hours only when there is at least
 * one.
 */
package com.calnovan.modules.aliyunplayer.utils;

import java.util.Locale;

public class TimeFormater {

    /**
     * 65000 gives "01:05"; an hour or more gives "1:01:05".
     */
    public static String formatMs(long ms) {
        // Integer division drops the sub-second part, so 65999 also gives "01:05".
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        // Taken modulo 60 because whole hours are already counted in hours.
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
