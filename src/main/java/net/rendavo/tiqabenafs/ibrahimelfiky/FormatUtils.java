package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and byte counts shown by the episode screens.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values read "0:00".
     */
    public static String formatTime(int millis) {
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    public static String formatSeconds(int seconds) {
        int s = Math.max(seconds, 0);
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, s % 60);
    }

    /**
     * Fills format (two %s) with the received and the total byte counts, e.g. "1.2 MB", "3.4 MB".
     */
    public static String formatProgress(Context context, long received, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, received),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Byte counts scaled to kilobytes, so progress bars stay within int range. Value and maximum
     * must both go through here.
     */
    public static int toProgressValue(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
