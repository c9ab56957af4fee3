/*
 * Holds the crash-reporting settings: device and app facts read once per instance when it is
 * created, plus limits and switches exposed through getters. Instances come only from the nested
 * Builder, because the constructor is private. The builder changes a few settings on the instance
 * it holds, and build hands that instance out and then starts a fresh one. After build, later
 * builder calls cannot reach the returned config.
 */
package com.dc.angry.inner.log.crash;

import com.dc.angry.inner.log.crash.common.Callback2;
import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.ProcessUtils;

public class CrashConfig {
    public static final String moduleVersion = "crash-1.0.0";
    public static final String sdkTag = "dc_angry_sdk";

    /**
     * Private, so the nested Builder is the only way to obtain an instance.
     */
    private CrashConfig() {
    }

    /**
     * These Build values and the app and cache path lookups run in each instance's initializers.
     * Each new CrashConfig, including the spare one that build creates, repeats them.
     */
    public final int sdkInt = android.os.Build.VERSION.SDK_INT;
    public final String osRelease = android.os.Build.VERSION.RELEASE;
    public final String manufacturer = android.os.Build.MANUFACTURER;
    public final String brand = android.os.Build.BRAND;
    public final String model = android.os.Build.MODEL;
    public final String fingerprint = android.os.Build.FINGERPRINT;
    public final String appVersion = AppUtils.getAppVersionName();
    public final String nativeLibraryDir = AppUtils.getApplicationInfo().nativeLibraryDir;
    public final String logDirPath = CachePathUtils.getLogDirPath();
    public final String logCacheDirPath = CachePathUtils.getLogCacheDirPath();
    public final String crashLogDirPath = CachePathUtils.getCrashLogDirPath();

    /**
     * Only prefix, the two callbacks, dumpNetwork and ownProcessOnly can change after
     * construction. All other limits and switches keep the defaults written here.
     */
    private int timeoutMillis = 5 * 1000; // 5000 ms
    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    private int maxRetries = 3;
    public int getMaxRetries() {
        return maxRetries;
    }

    private int maxMessageLength = 128;
    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    private long maxFileSize = 256 * 1024; // 256KB
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * This is evaluated per instance, so every builder starts from the default prefix again.
     */
    private String prefix = SystemInfo.getDefaultPrefix();
    public String getPrefix() {
        return prefix;
    }

    private boolean javaCrashEnabled = true;
    public boolean getJavaCrashEnabled() {
        return javaCrashEnabled;
    }

    private boolean nativeCrashEnabled = true;
    public boolean getNativeCrashEnabled() {
        return nativeCrashEnabled;
    }

    private int maxLogCount = 10;
    public int getMaxLogCount() {
        return maxLogCount;
    }

    private int javaStackLimit = 50;
    public int getJavaStackLimit() {
        return javaStackLimit;
    }

    private int nativeStackLimit = 50;
    public int getNativeStackLimit() {
        return nativeStackLimit;
    }

    private int logcatLines = 200;
    public int getLogcatLines() {
        return logcatLines;
    }

    private boolean dumpFds = true;
    public boolean getDumpFds() {
        return dumpFds;
    }

    private boolean dumpNetwork = true;
    public boolean getDumpNetwork() {
        return dumpNetwork;
    }

    private boolean dumpMemory = true;
    public boolean getDumpMemory() {
        return dumpMemory;
    }

    private boolean dumpAll = false;
    public boolean getDumpAll() {
        return dumpAll;
    }

    private boolean dumpThreads = false;
    public boolean getDumpThreads() {
        return dumpThreads;
    }

    private int maxTrackCount = 3;
    public int getMaxTrackCount() {
        return maxTrackCount;
    }

    /**
     * These are regular expressions. The backslashes are doubled in the Java literal so the
     * pattern holds a literal dot: the first one matches only the exact name "xcrash.sample".
     */
    private String[] ignoredThreadPatterns = new String[] {
            "^xcrash\\.sample$",
            "^Signal Catcher$",
            "^Jit thread pool$",
            ".*(R|r)ender.*",
            ".*Chrome.*",
    };
    public String[] getIgnoredThreadPatterns() {
        return ignoredThreadPatterns;
    }

    /**
     * The default is null, meaning no callback. Code that reads this getter (and getJavaCallback)
     * has to allow for null.
     */
    private Callback2 nativeCallback = null;
    public Callback2 getNativeCallback() {
        return nativeCallback;
    }

    private boolean ownProcessOnly = true;
    public boolean getOwnProcessOnly() {
        return ownProcessOnly;
    }

    private boolean anrEnabled = true;
    public boolean getAnrEnabled() {
        return anrEnabled;
    }

    private boolean enabled = true;
    public boolean getEnabled() {
        return enabled;
    }

    private int maxLogFiles = 10;
    public int getMaxLogFiles() {
        return maxLogFiles;
    }

    private int logDumpLines = 50;
    public int getLogDumpLines() {
        return logDumpLines;
    }

    private int nativeDumpLines = 50;
    public int getNativeDumpLines() {
        return nativeDumpLines;
    }

    private int logcatLineCount = 200;
    public int getLogcatLineCount() {
        return logcatLineCount;
    }

    private boolean dumpCustomInfo = true;
    public boolean getDumpCustomInfo() {
        return dumpCustomInfo;
    }

    private boolean dumpSystemInfo = true;
    public boolean getDumpSystemInfo() {
        return dumpSystemInfo;
    }

    private Callback2 javaCallback = null;
    public Callback2 getJavaCallback() {
        return javaCallback;
    }

    public static class Builder {
        /**
         * The pending config that the setters write into directly; it is replaced at each build.
         */
        private CrashConfig config = new CrashConfig();

        public Builder() {
        }

        /**
         * The value is stored as given, with no checks. Like the other setters, it returns this so
         * calls can be chained.
         */
        public Builder setPrefix(String prefix) {
            config.prefix = prefix;
            return this;
        }

        public Builder setNativeCallback(Callback2 callback) {
            config.nativeCallback = callback;
            return this;
        }

        public Builder setJavaCallback(Callback2 callback) {
            config.javaCallback = callback;
            return this;
        }

        public Builder setDumpNetwork(boolean enable) {
            config.dumpNetwork = enable;
            return this;
        }

        /**
         * Hands out the accumulated instance after one last adjustment based on the running
         * process.
         */
        public CrashConfig build() {
            CrashConfig ret = config;

            // In the app's main process, the process name equals the package name and
            // ownProcessOnly stays true. In a secondary process, such as one named "pkg:remote"
            // against package "pkg", the names differ and the flag becomes false.
            if(!AppUtils.getAppPackageName().equals(ProcessUtils.getCurrentProcessName())) {
                ret.ownProcessOnly = false;
            }
            // Without this swap, setter calls after build would change the config already
            // returned. The next build on this builder therefore starts from defaults rather than
            // from earlier settings.
            config = new CrashConfig(); // prevent being affected by reusing the builder
            return ret;
        }
    }
}
