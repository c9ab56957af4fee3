/*
 * initialize stores the capture settings in the singleton and watches /data/anr/; each finished
 * write of a file whose name contains "trace" leads to handleAnr. handleAnr throttles, takes this
 * pid's section of the traces, and asks NativeLogBridge whether another ANR log may be kept. It
 * may also wait for the activity manager to confirm the ANR. It then writes a header plus the
 * trace and appends the enabled sections before calling the callback. Every field is set by
 * initialize before watching starts; handleAnr only changes lastAnrTime.
 */
package com.dc.angry.inner.log.crash;

import android.content.Context;
import android.os.Build;
import android.os.FileObserver;

import com.dc.angry.inner.log.crash.callback.CrashCallback;
import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.log.Agl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ANR capture for devices below API 21, where the native library does not catch ANRs: the system
 * writes the traces of a process that stops responding to /data/anr/, and this process's part of
 * them is copied into an ".anr.xcrash" log in the crash log directory.
 */
public class NativeInitBridge {
    private static final String ANR_DIR = "/data/anr/";
    /**
     * Serves both as the minimum gap between two ANR logs and as the timeout for
     * checkProcessAnrState.
     */
    private static final long ANR_INTERVAL_MS = 15 * 1000;
    private static final NativeInitBridge instance = new NativeInitBridge();

    private Context context;
    private int pid;
    private String processName;
    private String appId;
    private String appVersion;
    private String logDir;
    private boolean dumpMemoryInfo;
    private int logcatMainSystemEvents;
    private int logcatThreadLines;
    private int dumpFdsLines;
    private boolean dumpAppInfo;
    private boolean dumpSystemProps;
    private CrashCallback callback;
    /**
     * Kept in a field because a FileObserver that is garbage collected stops delivering events.
     */
    private FileObserver observer;
    /**
     * Starting at 0 lets the first ANR through, since now minus 0 is far above 15000.
     */
    private long lastAnrTime = 0;

    private NativeInitBridge() {
    }

    public static NativeInitBridge getInstance() {
        return instance;
    }

    public void initialize(Context context, int pid, String processName, String appId, String appVersion,
            String logDir, boolean dumpMemoryInfo, int logcatMainSystemEvents, int logcatThreadLines,
            int dumpFdsLines, boolean dumpAppInfo, boolean dumpSystemProps, CrashCallback callback) {
        this.context = context;
        this.pid = pid;
        this.processName = processName;
        this.appId = appId;
        this.appVersion = appVersion;
        this.logDir = logDir;
        this.dumpMemoryInfo = dumpMemoryInfo;
        this.logcatMainSystemEvents = logcatMainSystemEvents;
        this.logcatThreadLines = logcatThreadLines;
        this.dumpFdsLines = dumpFdsLines;
        this.dumpAppInfo = dumpAppInfo;
        this.dumpSystemProps = dumpSystemProps;
        this.callback = callback;

        // CLOSE_WRITE fires when the writer closes the file, so the traces are complete when read;
        // path is relative to the watched directory, hence the concatenation.
        observer = new FileObserver(ANR_DIR, FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                if (path != null && path.contains("trace")) {
                    handleAnr(ANR_DIR + path);
                }
            }
        };
        try {
            // If watching cannot start, the failure is only logged and no ANR is captured on this
            // device.
            observer.startWatching();
        } catch (Throwable e) {
            Agl.lm("NativeInitBridge startWatching failed", e);
        }
    }

    /**
     * One ANR log per 15 s at most, and only when this process appears in the traces.
     */
    private void handleAnr(String tracesPath) {
        long now = System.currentTimeMillis();
        // Example: an ANR logged at t=10000 ms makes an event at t=20000 return here (10000 <
        // 15000); one at t=25000 passes.
        if (now - lastAnrTime < ANR_INTERVAL_MS) {
            return;
        }
        String trace = readOwnTrace(tracesPath);
        // The trace is read before any other check, so traces of other processes, which hold no
        // section for this pid, end here.
        if (trace == null || !NativeLogBridge.getInstance().isAnrFileAllowed()) {
            return;
        }
        // Only when dumpMemoryInfo is set does the ANR also need the activity manager's
        // confirmation, which can block this observer thread for up to 15 s.
        if (dumpMemoryInfo && !SystemInfo.checkProcessAnrState(context, ANR_INTERVAL_MS)) {
            return;
        }
        // Set only after every check passed, so rejected events do not start a new 15 s window.
        lastAnrTime = now;

        // The name starts with the time, which lets NativeLogBridge trim the oldest ANR logs by
        // name.
        File anrFile = CrashFileUtils.newCrashFile(logDir, CrashFileUtils.ANR);
        String header = "Tombstone maker: '" + CrashConfig.sdkTag + " " + CrashConfig.moduleVersion + "'\n"
                + "Crash type: 'anr'\n"
                + "Crash time: '" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(now)) + "'\n"
                + "App ID: '" + appId + "'\n"
                + "App version: '" + appVersion + "'\n"
                + "API level: '" + Build.VERSION.SDK_INT + "'\n"
                + "OS version: '" + Build.VERSION.RELEASE + "'\n"
                + "Manufacturer: '" + Build.MANUFACTURER + "'\n"
                + "Brand: '" + Build.BRAND + "'\n"
                + "Model: '" + Build.MODEL + "'\n"
                + "Build fingerprint: '" + Build.FINGERPRINT + "'\n"
                + "pid: " + pid + "  >>> " + processName + " <<<\n\n";
        if (!CrashFileUtils.write(anrFile, header + trace + "\n\n", false)) {
            return;
        }
        String output = anrFile.getAbsolutePath();
        // Each section is appended only when its setting is positive or true, in this fixed order.
        if (logcatMainSystemEvents > 0) {
            CrashFileUtils.appendSection(output, "logcat",
                    run("logcat", "-b", "main", "-b", "system", "-b", "events", "-d", "-v", "threadtime",
                            "-t", String.valueOf(logcatMainSystemEvents)));
        }
        if (logcatThreadLines > 0) {
            // --pid limits the output to this process's lines.
            CrashFileUtils.appendSection(output, "logcat of this process",
                    run("logcat", "-d", "-v", "threadtime", "-t", String.valueOf(logcatThreadLines),
                            "--pid=" + pid));
        }
        if (dumpFdsLines > 0) {
            CrashFileUtils.appendSection(output, "open files", openFiles());
        }
        if (dumpMemoryInfo) {
            CrashFileUtils.appendSection(output, "memory info", SystemInfo.getMemoryInfo());
        }
        if (dumpAppInfo) {
            CrashFileUtils.appendSection(output, "foreground", AppUtils.isAppForeground() ? "yes" : "no");
        }
        if (dumpSystemProps) {
            CrashFileUtils.appendSection(output, "system properties", run("getprop"));
        }
        if (callback != null) {
            try {
                // The second argument is always null here; an exception from the callback is
                // logged so the observer thread keeps running.
                callback.onCrash(output, null);
            } catch (Exception e) {
                Agl.lm("NativeInitBridge ANR callback.onCrash failed", e);
            }
        }
    }

    /**
     * The section of the traces file from "----- pid <pid> " to its "----- end <pid> -----" line;
     * null when absent.
     */
    private String readOwnTrace(String tracesPath) {
        // Stays null until the start line is found; that null is also the "absent" result.
        StringBuilder sb = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(tracesPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb == null) {
                    // The trailing space keeps pid 123 from matching the section of pid 1234.
                    if (line.startsWith("----- pid " + pid + " ")) {
                        sb = new StringBuilder();
                        sb.append(line).append('\n');
                    }
                } else {
                    sb.append(line).append('\n');
                    // The end line is kept before stopping; without one, the section runs to the
                    // end of the file.
                    if (line.startsWith("----- end " + pid + " ")) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Agl.lm("NativeInitBridge read traces failed", e);
            // A read failure gives the same null as a missing section, so no log is written.
            return null;
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * Up to dumpFdsLines entries of /proc/self/fd with their targets.
     */
    private String openFiles() {
        StringBuilder sb = new StringBuilder();
        File[] fds = new File("/proc/self/fd").listFiles();
        if (fds != null) {
            // Example: with dumpFdsLines 2 and 10 descriptors, two lines are written, then
            // "(number of FDs: 10)".
            for (int i = 0; i < fds.length && i < dumpFdsLines; i++) {
                String target;
                try {
                    // Each fd entry is a link; its canonical path is the file or socket it points
                    // to, "?" if it cannot be resolved.
                    target = fds[i].getCanonicalPath();
                } catch (Exception e) {
                    target = "?";
                }
                sb.append("    fd ").append(fds[i].getName()).append(": ").append(target).append('\n');
            }
            sb.append("    (number of FDs: ").append(fds.length).append(")\n");
        }
        return sb.toString();
    }

    private static String run(String... command) {
        StringBuilder sb = new StringBuilder();
        try {
            // Stderr is merged into the output so error text lands in the section; reading the
            // output fully before waitFor keeps the child from blocking on a full pipe.
            java.lang.Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
            process.waitFor();
        } catch (Exception e) {
            // Failures become text in the section rather than exceptions, so a missing command
            // only shows up in the log.
            sb.append("(failed: ").append(e.getMessage()).append(")\n");
        }
        return sb.toString();
    }
}
