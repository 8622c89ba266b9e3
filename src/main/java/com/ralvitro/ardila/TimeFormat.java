/*
 * Splits milliseconds into hours, minutes and seconds with integer division, dropping any fraction
 * of a second.
 */
package com.ralvitro.ardila;

import java.util.Locale;

/**
 * Playback times as text.
 */
public final class TimeFormat {
    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05", 3725000 gives
     * "1:02:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        // Hours never wrap: 90000000 ms gives "25:00:00", and 59999 ms gives "0:59" since division
        // truncates.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
