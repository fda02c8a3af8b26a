/*
 * Turns milliseconds into minutes:seconds text.
 */
package com.soldeno.sabyan.gambus;

import java.util.Locale;

/** Formats a play time for the transport controls. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss" for a time in milliseconds; a negative (unknown) time reads "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // Minutes are not wrapped into hours: 3,725,000 ms is 3725 s and reads "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
