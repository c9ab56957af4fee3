package com.dc.angry.utils.common;

import java.lang.reflect.Proxy;

/**
 * Names of types.
 */
public final class TypeUtil {

    private TypeUtil() {
    }

    /**
     * The class's binary name, e.g. "com.dc.angry.cross.CrossServiceImpl"; arrays read as
     * "java.lang.String[]". A dynamic proxy (as services are exposed) is named by its interface.
     */
    public static String getTypeName(Class<?> clz) {
        return (Proxy.isProxyClass(clz) ? clz.getInterfaces()[0] : clz).getTypeName();
    }
}
