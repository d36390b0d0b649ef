package com.melratia.fullsongwalkeraladin;

import java.util.Locale;

/**
 * Formats playback times for the player's labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds: 0 gives "0:00", 75500 gives "1:15" and an
     * hour gives "60:00". A negative time counts as 0.
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
