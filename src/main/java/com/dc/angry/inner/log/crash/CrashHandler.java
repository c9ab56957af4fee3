/*
 * On an uncaught Java exception, uncaughtException first writes a report of the build, app, thread
 * and stack through CrashFileUtils, then calls NativeHandler, then chains on. initialize must run
 * to install the singleton, and it records whatever default handler was there at that moment. A
 * failure while recording never stops the chaining step.
 */
package com.dc.angry.inner.log.crash;

import android.os.Build;
import android.text.TextUtils;

import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.ProcessUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide handler of uncaught Java exceptions. It writes a ".java.xcrash" log into the crash
 * log directory, where the crash reporter picks it up on the next start, then hands the exception
 * to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    /**
     * Set when the singleton is created at class initialization, so "Start time" is when this
     * class was first used, not when the process began.
     */
    private final Date startTime = new Date();
    /**
     * Written only by initialize; stays null when no default handler existed, and then
     * uncaughtException prints the trace itself.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Installs this handler as the default one. Calling it again while installed changes nothing.
     */
    public synchronized void initialize() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second call would store this handler as its own previous one, and
        // every crash would recurse until the stack overflowed.
        if (current == this) {
            return;
        }
        previousHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            dumpCrash(thread, throwable);
            // Reached only when dumpCrash returned normally; if writing throws, this call is
            // skipped too.
            NativeHandler.getInstance().notifyJavaCrashed();
        } catch (Throwable ignored) {
            // The crash must still reach the previous handler.
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            // Mirrors the JVM's own output, the thread name line followed by the stack trace.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace();
        }
    }

    private void dumpCrash(Thread thread, Throwable throwable) {
        // Timestamps carry milliseconds and a numeric zone offset, in US locale so digits never
        // depend on the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));

        String content = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
                + "Tombstone maker: '" + CrashConfig.sdkTag + " " + CrashConfig.moduleVersion + "'\n"
                + "Crash type: 'java'\n"
                + "Start time: '" + format.format(startTime) + "'\n"
                + "Crash time: '" + format.format(new Date()) + "'\n"
                + "App ID: '" + AppUtils.getAppPackageName() + "'\n"
                + "App version: '" + AppUtils.getAppVersionName() + "'\n"
                + "API level: '" + Build.VERSION.SDK_INT + "'\n"
                + "OS version: '" + Build.VERSION.RELEASE + "'\n"
                + "ABI list: '" + TextUtils.join(",", Build.SUPPORTED_ABIS) + "'\n"
                + "Manufacturer: '" + Build.MANUFACTURER + "'\n"
                + "Brand: '" + Build.BRAND + "'\n"
                + "Model: '" + Build.MODEL + "'\n"
                + "Build fingerprint: '" + Build.FINGERPRINT + "'\n"
                + "pid: " + ProcessUtils.getCurrentProcessId() + ", tid: " + thread.getId()
                + ", name: " + thread.getName() + "  >>> " + ProcessUtils.getCurrentProcessName() + " <<<\n\n"
                + "java stacktrace:\n" + stack + "\n";

        File crashFile = CrashFileUtils.newCrashFile(CachePathUtils.getCrashLogDirPath(), CrashFileUtils.JAVA);
        // write returns false on an IOException; the extra sections are appended only to a file
        // whose header was written.
        if (CrashFileUtils.write(crashFile, content, false)) {
            String output = crashFile.getAbsolutePath();
            CrashFileUtils.appendSection(output, "memory info", SystemInfo.getMemoryInfo());
            CrashFileUtils.appendSection(output, "foreground", AppUtils.isAppForeground() ? "yes" : "no");
        }
    }
}
