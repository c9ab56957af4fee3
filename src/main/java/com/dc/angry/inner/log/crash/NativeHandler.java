/*
 * Bridges a native crash and log library to Java. initialize loads the "xcrash" library, calls
 * nativeInit with the CrashConfig values and then nativeLogInit, and marks the singleton
 * initialized only when every step returns CrashEvents.OK. The write overloads, testNativeCrash
 * and notifyJavaCrashed only log or return while that flag is false. crashCallback and
 * traceCallback are static entry points that append memory and foreground sections to a dump file
 * and pass it to the callbacks stored on the singleton. traceCallback also decides whether an ANR
 * trace is kept, renamed or recycled.
 */
package com.dc.angry.inner.log.crash;

import android.os.Build;
import android.text.TextUtils;

import com.dc.angry.inner.log.crash.callback.CrashCallback;
import com.dc.angry.inner.log.crash.common.Callback2;
import com.dc.angry.inner.log.crash.common.CrashEvents;
import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.common.ExHandleUtils;
import com.dc.angry.utils.common.ProcessUtils;
import com.dc.angry.utils.common.Utils;
import com.dc.angry.utils.log.Agl;

import java.io.File;
import java.util.Map;

public class NativeHandler {

    private static final String TAG = "--- native crash --- ";

    /**
     * Set by initialize and read statically in crashCallback through getInstance(). It is null
     * when the config has no native callback.
     */
    private CrashCallback callback;
    /**
     * After initialize this is always the same object as callback; traceCallback uses it for
     * renamed ANR files.
     */
    private CrashCallback anrCallback;
    /**
     * When true, traceCallback checks the process ANR state and recycles the trace if that check
     * fails.
     */
    private boolean dumpMemoryInfo;
    /**
     * [NDK]
     * 最大dump超时时长
     */
    private long timeoutMs;
    /**
     * Set only at the end of a fully successful initialize and never reset to false.
     */
    private boolean initialized = false;
    private static final NativeHandler instance = new NativeHandler();

    private NativeHandler() {
    }

    private boolean isInitialized() {
        return initialized;
    }

    public static NativeHandler getInstance() {
        return instance;
    }

    /**
     * The String form appends a newline before calling nativeLog, while the byte[] form passes the
     * bytes unchanged. Until initialize has succeeded, both drop the message and log only a debug
     * line.
     */
    public void write(String output, String msg) {
        if (isInitialized()) {
            Agl.d(TAG + "write log ok");
            nativeLog(output, msg + "\n");
        } else {
            Agl.d(TAG + "write log failed");
        }
    }

    public void write(String output, byte[] msg) {
        if (isInitialized()) {
            Agl.d(TAG + "write log ok");
            nativeLog(output, msg);
        } else {
            Agl.d(TAG + "write log failed");
        }
    }

    /**
     * Passes 0 to nativeTestCrash, and does nothing before initialization succeeds.
     */
    public void testNativeCrash() {
        if (isInitialized()) {
            nativeTestCrash(0);
        }
    }

    /**
     * If the library fails to load, this returns early with initialized still false, but the
     * NativeLogBridge setup already done is kept. Below API 21 with ANR enabled, the
     * NativeInitBridge setup is kept as well. Nothing guards a second call, so calling again
     * repeats every step.
     */
    public void initialize(CrashConfig config) {
        NativeLogBridge.getInstance().initialize(config.crashLogDirPath, config.getMaxLogCount(),
                config.getMaxLogFiles(), config.getTimeoutMillis());
        // Below API 21, ANR setup goes through NativeInitBridge rather than the async dump flag
        // passed to nativeInit further down.
        if (config.getAnrEnabled() && Build.VERSION.SDK_INT < 21) {
            NativeInitBridge.getInstance().initialize(
                    Utils.getApp(),
                    ProcessUtils.getCurrentProcessId(),
                    ProcessUtils.getCurrentProcessName(),
                    "dc_angry_sdk",
                    config.appVersion,
                    config.crashLogDirPath,
                    config.getDumpMemory(),
                    config.getLogcatLines(),
                    config.getLogDumpLines(),
                    config.getNativeDumpLines(),
                    config.getDumpCustomInfo(),
                    config.getDumpSystemInfo(),
                    asCrashCallback(config.getNativeCallback()));
        }

        int code = CrashEvents.OK;
        try {
            // Any Throwable, including UnsatisfiedLinkError, is caught, so a missing library
            // leaves the handler uninitialized instead of crashing.
            System.loadLibrary("xcrash");
        } catch (Throwable e) {
            code = CrashEvents.LOAD_LIBRARY_FAILED;
            Agl.logCode(ExHandleUtils.exMsg(e));
        }
        if (code == CrashEvents.LOAD_LIBRARY_FAILED) {
            Agl.d(TAG + "load lib failed");
            return;
        }
        Agl.d(TAG + "load lib success");

        // init native part
        // CrashConfig has one native callback; it serves native crashes and ANRs.
        this.callback = asCrashCallback(config.getNativeCallback());
        this.anrCallback = this.callback;
        this.dumpMemoryInfo = config.getDumpMemory();

        // The dump wait limit is 15 s with the short ANR timeout, otherwise 30 s.
        // CrashConfig has no short-timeout setting, so the long one applies.
        boolean shortAnrTimeout = false;
        // This is always 30000 ms here, because shortAnrTimeout is fixed to false. traceCallback
        // passes it to SystemInfo.checkProcessAnrState.
        this.timeoutMs = shortAnrTimeout ? 15 * 1000L : 30 * 1000L;
        code = CrashEvents.OK;
        // When neither the Java handler nor API 21+ ANR capture is enabled, nativeInit is skipped.
        // code then stays OK and the handler is still marked initialized.
        if (config.getJavaCrashEnabled() || (config.getAnrEnabled() && Build.VERSION.SDK_INT >= 21)) {
            // asyncDump is true exactly when ANR is enabled on API 21 or later.
            boolean asyncDump = false;
            if (config.getAnrEnabled() && Build.VERSION.SDK_INT >= 21) {
                asyncDump = true;
            }
            // The arguments are positional and must stay in the order the native signature
            // declares. A nonzero return skips nativeLogInit and leaves the handler uninitialized.
            code = nativeInit(
                    config.sdkInt,
                    config.osRelease,
                    TextUtils.join(",", Build.SUPPORTED_ABIS),
                    config.manufacturer,
                    config.brand,
                    config.model,
                    config.fingerprint,
                    "dc_angry_sdk",
                    config.appVersion,
                    AppUtils.getAppPackageName(),
                    config.crashLogDirPath,
                    config.getJavaCrashEnabled(),
                    config.getNativeCrashEnabled(),
                    config.getNativeStackLimit(),
                    config.getMaxLogCount(),
                    config.getLogcatLineCount(),
                    config.getDumpThreads(),
                    config.getDumpNetwork(),
                    config.getDumpMemory(),
                    config.getDumpFds(),
                    config.getDumpAll(),
                    config.getMaxTrackCount(),
                    config.getIgnoredThreadPatterns(),
                    asyncDump,
                    shortAnrTimeout,
                    config.getLogcatLines(),
                    config.getLogDumpLines(),
                    config.getNativeDumpLines(),
                    config.getDumpCustomInfo(),
                    config.getDumpSystemInfo());
            if (code == CrashEvents.OK) {
                int logInitCode = nativeLogInit(config.logDirPath, config.logCacheDirPath, config.getMaxFileSize());
                // Any nonzero log init result becomes LOG_INIT_FAILED and keeps the handler
                // uninitialized.
                code = logInitCode == CrashEvents.OK ? CrashEvents.OK : CrashEvents.LOG_INIT_FAILED;
                Agl.d(TAG + "init log code: " + logInitCode);
            }
        }
        if (code == CrashEvents.OK) {
            initialized = true;
            NativeLogBridge.getInstance().onInitialized();
            Agl.d(TAG + "init log success ---");
        }
    }

    /**
     * Adapts a Callback2 to CrashCallback through a method reference. Null maps to null, which is
     * why both stored callbacks are null-checked before use.
     */
    private static CrashCallback asCrashCallback(Callback2 callback) {
        return callback == null ? null : callback::call;
    }

    /**
     * When equals is true, the thread named "main" is chosen and contains is ignored. Otherwise
     * the first thread whose name contains the string is chosen, in the map's unspecified order.
     * Each frame becomes a line "    at <frame>\n". Returns null when no thread matches or taking
     * the snapshot throws.
     */
    private static String getStacktraceByThreadName(boolean equals, String contains) {
        try {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                if ((equals && thread.getName().equals("main")) || (!equals && thread.getName().contains(contains))) {
                    StringBuilder result = new StringBuilder();
                    for (StackTraceElement item : entry.getValue()) {
                        result.append("    at ").append(item.toString()).append("\n");
                    }
                    return result.toString();
                }
            }
        } catch (Exception e) {
            Agl.lm("NativeHandler getStacktraceByThreadName failed", e);
        }
        return null;
    }

    /**
     * A null or empty output skips every file append, but the callback still runs with that
     * output. The Java stack is appended only when dumpJavaStacktrace is set and a matching thread
     * was found. Exceptions thrown by the callback are logged, not rethrown.
     */
    private static void crashCallback(String output, String msg, boolean dumpJavaStacktrace, boolean isMainThread,
            String threadName) {
        if (!TextUtils.isEmpty(output)) {
            if (dumpJavaStacktrace) {
                String stacktrace = getStacktraceByThreadName(isMainThread, threadName);
                if (!TextUtils.isEmpty(stacktrace)) {
                    CrashFileUtils.appendSection(output, "java stacktrace", stacktrace);
                }
            }
            // memory info
            CrashFileUtils.appendSection(output, "memory info", SystemInfo.getMemoryInfo());
            // foreground
            CrashFileUtils.appendSection(output, "foreground", AppUtils.isAppForeground() ? "yes" : "no");
        }
        if (getInstance().callback != null) {
            try {
                getInstance().callback.onCrash(output, msg);
            } catch (Exception e) {
                Agl.lm("NativeHandler native crash callback.onCrash failed", e);
            }
        }
    }

    /**
     * output must end in ".trace.xcrash" for the rename below. The memory and foreground sections
     * are appended first. The file is then recycled, left as it is, or renamed and reported.
     */
    private static void traceCallback(String output, String msg) {
        if (TextUtils.isEmpty(output)) {
            return;
        }

        // memory info
        CrashFileUtils.appendSection(output, "memory info", SystemInfo.getMemoryInfo());
        // foreground
        CrashFileUtils.appendSection(output, "foreground", AppUtils.isAppForeground() ? "yes" : "no");

        boolean dumpSucc = true;
        // The ANR state check runs only when dumpMemoryInfo is set. Otherwise the trace always
        // counts as a successful dump.
        if (getInstance().dumpMemoryInfo
                && !SystemInfo.checkProcessAnrState(Utils.getApp(), getInstance().timeoutMs)) {
            dumpSucc = false;
        }
        if (!dumpSucc) {
            NativeLogBridge.getInstance().recycleFile(new File(output));
        } else {
            // When NativeLogBridge refuses another ANR file, the trace keeps its .trace.xcrash
            // name and no callback runs.
            if (!NativeLogBridge.getInstance().isAnrFileAllowed()) {
                return;
            }
            // Swaps the 13-character suffix; for example "/logs/a.trace.xcrash" becomes
            // "/logs/a.anr.xcrash".
            String anrOutput = output.substring(0, output.length() - ".trace.xcrash".length()) + ".anr.xcrash";
            File src = new File(output);
            File dst = new File(anrOutput);
            // If the rename fails, the original file is recycled and the ANR callback is not
            // called.
            if (!src.renameTo(dst)) {
                NativeLogBridge.getInstance().recycleFile(src);
            } else {
                if (getInstance().anrCallback != null) {
                    try {
                        getInstance().anrCallback.onCrash(anrOutput, msg);
                    } catch (Exception e) {
                        Agl.lm("NativeHandler ANR callback.onCrash failed", e);
                    }
                }
            }
        }
    }

    /**
     * Package-private; it forwards only after initialization has succeeded.
     */
    void notifyJavaCrashed() {
        if (isInitialized())
            nativeNotifyJavaCrashed();
    }

    private static native int nativeInit(
            int apiLevel,
            String osVersion,
            String abiList,
            String manufacturer,
            String brand,
            String model,
            String buildFingerprint,
            String processName,
            String appVersion,
            String appId,
            String crashLogPath,
            boolean enableJavaCrashHandler,
            boolean enableNativeCrashHandler,
            int maxStackFrames,
            int maxMiniTombstones,
            int maxLogcatLines,
            boolean enableDumpRegistry,
            boolean enableDumpNetworkInfo,
            boolean enableDumpMeminfo,
            boolean enableDumpFds,
            boolean enableDumpAllThreads,
            int maxAllThreadsToDump,
            String[] ignoredThreadNamePrefixes,
            boolean disallowOtherProcesses,
            boolean enableAnr,
            int logcatMainSystemEvents,
            int logcatThreadLines,
            int dumpFdsLines,
            boolean enableDumpAppInfo,
            boolean enableDumpSystemProps);

    private static native int nativeLog(String output, String msg);

    private static native int nativeLog(String output, byte[] msg);

    private static native int nativeLogInit(String logPath, String pendingPath, long maxFileSize);

    private static native int nativeLogFlush();

    private static native void nativeNotifyJavaCrashed();

    private static native void nativeTestCrash(int sigQuit);
}
