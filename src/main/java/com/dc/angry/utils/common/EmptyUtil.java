/*
 * Answers, for a value of any type, whether it is null or holds nothing.
 */
package com.dc.angry.utils.common;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness of any value.
 */
public final class EmptyUtil {

    private EmptyUtil() {
    }

    /**
     * True for null, an empty CharSequence, array, Collection or Map.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        // Array.getLength also covers primitive arrays such as int[], which no instanceof check
        // could catch.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Other objects, such as numbers or booleans, count as non-empty, even zero or false.
        return false;
    }
}
