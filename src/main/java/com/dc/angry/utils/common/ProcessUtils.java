/*
 * Returns the pid from android.os.Process. The process name is found by trying three sources in
 * turn, moving on when one gives null or empty text.
 */
package com.dc.angry.utils.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The current process's id and name.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    public static int getCurrentProcessId() {
        return Process.myPid();
    }

    /**
     * Asks Application (API 28+), then ActivityManager by pid, then /proc/self/cmdline; "" when
     * none answers.
     */
    public static String getCurrentProcessName() {
        // Application.getProcessName exists only from API 28, so older devices skip straight to
        // the other sources.
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        String name = nameFromActivityManager();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return nameFromCmdline();
    }

    private static String nameFromActivityManager() {
        ActivityManager am = (ActivityManager) Utils.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos == null) {
            return "";
        }
        // Matches on pid; a null process list or no match gives "".
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return "";
    }

    private static String nameFromCmdline() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            // Reads a single chunk of at most 256 bytes, so a longer name is cut off at that
            // length.
            byte[] buf = new byte[256];
            int len = in.read(buf);
            if (len <= 0) {
                return "";
            }
            // Arguments are separated by NUL bytes; the name is the first one.
            int end = 0;
            // For cmdline bytes "com.app:push" followed by NUL, end stops at 12 and the name is
            // "com.app:push".
            while (end < len && buf[end] != 0) {
                end++;
            }
            // Decodes as UTF-8 and trims surrounding whitespace.
            return new String(buf, 0, end, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // An unreadable /proc file also gives "".
            return "";
        }
    }
}
