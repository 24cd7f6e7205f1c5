/*
 * Negative times clamp to 0:00, and partial seconds are dropped: 65000 gives 1:05, 1999 gives 0:01
 * and 3725000 gives 1:02:05. Locale.US keeps the digits ASCII.
 */
package id.norlavan.lagusundasedih;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
