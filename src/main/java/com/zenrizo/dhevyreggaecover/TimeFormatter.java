/*
 * Integer division drops the milliseconds instead of rounding them.
 */
package com.zenrizo.dhevyreggaecover;

import java.util.Locale;

/**
 * Formats a play position or duration for the player's time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int ms) {
        // For example, 3725000 ms is 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds,
        // giving "1:02:05"; 59999 ms gives "0:59".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
