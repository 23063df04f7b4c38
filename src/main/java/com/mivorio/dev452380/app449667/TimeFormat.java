/*
 * Formats playback times for the player's clock.
 */
package com.mivorio.dev452380.app449667;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A playback time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    static String format(int millis) {
        // Drops partial seconds: 65,999 ms gives 65 s and "1:05"; 3,725,000 ms gives 1 h, 62 % 60
        // = 2 min, 5 s and "1:02:05"; anything under 1000 ms gives "0:00".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
