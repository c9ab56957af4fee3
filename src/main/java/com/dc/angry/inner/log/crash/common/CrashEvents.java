/*
 * Holds integer result codes: zero marks success, and each failure has its own distinct negative
 * value.
 */
package com.dc.angry.inner.log.crash.common;

/**
 * Result codes.
 */
public final class CrashEvents {
    private CrashEvents() {
    }

    public static final int OK = 0;
    public static final int ERROR_1 = -1;
    public static final int LOAD_LIBRARY_FAILED = -2;
    public static final int LOG_INIT_FAILED = -3;

}
