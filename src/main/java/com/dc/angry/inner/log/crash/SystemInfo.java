package com.dc.angry.inner.log.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

/**
 * Device and process facts written into crash logs.
 */
public final class SystemInfo {
    private static final long ANR_POLL_INTERVAL_MS = 500;

    private SystemInfo() {
    }

    /**
     * Crash log file names start with this prefix. It contains "tombstone", so the log reporters
     * read such files whole.
     */
    public static String getDefaultPrefix() {
        return "tombstone";
    }

    /**
     * The system summary from /proc/meminfo, this process's status from /proc/self/status and the
     * Java heap figures.
     */
    public static String getMemoryInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(" System Summary (From: /proc/meminfo)\n");
        appendFile(sb, "/proc/meminfo");
        sb.append("-\n");
        sb.append(" Process Status (From: /proc/PID/status)\n");
        appendFile(sb, "/proc/self/status");
        sb.append("-\n");
        Runtime runtime = Runtime.getRuntime();
        sb.append(" Process Summary (From: java.lang.Runtime)\n");
        sb.append("   Java Heap Max : ").append(runtime.maxMemory() / 1024).append(" kB\n");
        sb.append("   Java Heap Total : ").append(runtime.totalMemory() / 1024).append(" kB\n");
        sb.append("   Java Heap Free : ").append(runtime.freeMemory() / 1024).append(" kB\n");
        return sb.toString();
    }

    /**
     * Polls the activity manager until this process is listed as not responding. Returns false if
     * that does not happen within timeoutMs.
     */
    public static boolean checkProcessAnrState(Context context, long timeoutMs) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        int pid = Process.myPid();
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            List<ActivityManager.ProcessErrorStateInfo> states = am.getProcessesInErrorState();
            if (states != null) {
                for (ActivityManager.ProcessErrorStateInfo state : states) {
                    if (state.pid == pid && state.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        return true;
                    }
                }
            }
            try {
                Thread.sleep(ANR_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    private static void appendFile(StringBuilder sb, String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append("   ").append(line).append('\n');
            }
        } catch (Exception e) {
            sb.append("   (unavailable: ").append(e.getMessage()).append(")\n");
        }
    }
}
