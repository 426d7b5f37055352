package com.mivorio.dev528355.app506243;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on, for the time labels
 * of the audio screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
