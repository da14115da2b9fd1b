package net.rendavo.tiqabenafs.ibrahimelfiky;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates feeds give their episodes: RFC 822 (RSS pubDate), with or without the day
 * name, and ISO 8601.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns null when the text matches none of the formats.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
