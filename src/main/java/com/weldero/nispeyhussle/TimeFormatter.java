package com.weldero.nispeyhussle;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", for example 75000 as "1:15". */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(final int millis) {
        // Negative times show as 0:00; minutes don't wrap into hours, so 3600000 is "60:00".
        final int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
