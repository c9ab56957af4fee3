package com.dc.angry.utils.common;

import java.util.Locale;

/**
 * Small value conversions.
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * null becomes "".
     */
    public static String notNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Parses a decimal int; null or malformed text gives 0.
     */
    public static int s2i(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Turns an SDK language tag into the language_REGION form: "zh-tw" gives "zh_TW", "en" gives
     * "en". null gives "".
     */
    public static String _l2l(String language) {
        if (language == null) {
            return "";
        }
        String[] parts = language.trim().split("[-_]", 2);
        String lang = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length < 2 || parts[1].isEmpty()) {
            return lang;
        }
        return lang + "_" + parts[1].toUpperCase(Locale.ROOT);
    }
}
