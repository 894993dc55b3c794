package com.mivorio.dev886230.app1014075;

/**
 * Formats a playback position in milliseconds as m:ss, for example 83000 as "1:23".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        // Negative positions show as 0:00; minutes never roll into hours, so 3723000 gives
        // "62:03".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
    }
}
