package com.dc.angry.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps and date text in the device's time zone.
 */
public final class DateUtil {
    /**
     * Tried in order by parseIso3339Date: offsets as "+08:00" or "Z", then as "+0800", each with
     * and without milliseconds.
     */
    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
    };

    private DateUtil() {
    }

    /**
     * Now, in milliseconds when millis is true, else in whole seconds.
     */
    public static long timestamp(boolean millis) {
        long now = System.currentTimeMillis();
        return millis ? now : now / 1000;
    }

    /**
     * Formats time (epoch millis) with a SimpleDateFormat pattern.
     */
    public static String date(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Formats the current time with a SimpleDateFormat pattern.
     */
    public static String date(String pattern) {
        return date(System.currentTimeMillis(), pattern);
    }

    /**
     * Parses an RFC 3339 / ISO 8601 date-time with offset, such as "2024-05-01T12:00:00+08:00",
     * "2024-05-01T04:00:00Z" or "2024-05-01T12:00:00+0800". Returns null when no form fits.
     */
    public static Date parseIso3339Date(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : ISO_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException | IllegalArgumentException ignored) {
                // try the next form
            }
        }
        return null;
    }
}
