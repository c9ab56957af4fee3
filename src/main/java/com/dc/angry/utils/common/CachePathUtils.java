package com.dc.angry.utils.common;

import java.io.File;

/**
 * Directories of the SDK's log files, under the app's files and cache dirs. Each getter creates
 * its directory when missing, so callers can list and write there at once.
 */
public final class CachePathUtils {
    private static final String ROOT = "dc_angry";

    private CachePathUtils() {
    }

    /**
     * Log files waiting for upload: <files>/dc_angry/log.
     */
    public static String getLogDirPath() {
        return ensureDir(new File(Utils.getApp().getFilesDir(), ROOT + File.separator + "log"));
    }

    /**
     * Scratch space of the log writers: <cache>/dc_angry/log.
     */
    public static String getLogCacheDirPath() {
        return ensureDir(new File(Utils.getApp().getCacheDir(), ROOT + File.separator + "log"));
    }

    /**
     * Crash and ANR dumps: <files>/dc_angry/crash.
     */
    public static String getCrashLogDirPath() {
        return ensureDir(new File(Utils.getApp().getFilesDir(), ROOT + File.separator + "crash"));
    }

    private static String ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
