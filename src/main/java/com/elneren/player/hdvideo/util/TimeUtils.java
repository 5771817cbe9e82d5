/*
 * Formats a millisecond count given as text into a clock string.
 */
package com.elneren.player.hdvideo.util;

import java.util.Locale;

public class TimeUtils {

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from an hour on. A position before the start shows as
     * "00:00".
     */
    public static String formatTime(String millis) {
        // Integer division truncates toward zero, so -800 gives 0, and the max catches -1500,
        // which gives -1. A string that is not a whole number throws NumberFormatException. As an
        // example, 3725000 ms is 3725 s: 1 h, 62 % 60 = 2 min and 5 s, giving "1:02:05".
        long totalSeconds = Math.max(0, Long.parseLong(millis) / 1000);
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
