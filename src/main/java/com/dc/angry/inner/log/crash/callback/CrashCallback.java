package com.dc.angry.inner.log.crash.callback;

/**
 * Called after a crash or ANR log has been written.
 */
public interface CrashCallback {
    /**
     * @param logPath   the crash log file
     * @param emergency a message from the native side, or null
     */
    void onCrash(String logPath, String emergency) throws Exception;
}
