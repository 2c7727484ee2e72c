package com.zalriBex.remixenak;

/**
 * Formats play times for the music controls.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time as minutes and seconds, for example 83000 ms as "1:23". Negative times show
     * as "0:00".
     * @param milliseconds Time in milliseconds.
     * @return The time as "m:ss".
     */
    static String format(int milliseconds) {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
