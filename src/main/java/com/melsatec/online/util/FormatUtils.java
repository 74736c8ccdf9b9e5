package com.melsatec.online.util;

import java.util.Locale;

/**
 * Formats for texts shown to the user.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * a playback time as a clock: "mm:ss", or "HH:mm:ss" from one hour on
     *
     * @param millis time in milliseconds
     */
    public static String converLongTimeToStr(long millis) {
        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
