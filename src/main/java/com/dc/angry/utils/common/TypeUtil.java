package com.dc.angry.utils.common;

/**
 * Names of types.
 */
public final class TypeUtil {

    private TypeUtil() {
    }

    /**
     * The class's binary name, e.g. "com.dc.angry.cross.CrossServiceImpl"; arrays read as
     * "java.lang.String[]".
     */
    public static String getTypeName(Class<?> clz) {
        return clz.getTypeName();
    }
}
