package com.dc.angry.inner.log.crash;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Looks after the crash log directory for the crash handlers: how many crash and ANR logs are
 * kept, and what happens to a trace that is not reported.
 */
public class NativeLogBridge {
    private static final NativeLogBridge instance = new NativeLogBridge();

    private String logDir;
    private int maxCrashLogCount;
    private int maxAnrLogCount;
    private long maintainDelayMs;

    private NativeLogBridge() {
    }

    public static NativeLogBridge getInstance() {
        return instance;
    }

    /**
     * Keeps the settings and makes sure the directory exists.
     */
    public void initialize(String logDir, int maxCrashLogCount, int maxAnrLogCount, long maintainDelayMs) {
        this.logDir = logDir;
        this.maxCrashLogCount = maxCrashLogCount;
        this.maxAnrLogCount = maxAnrLogCount;
        this.maintainDelayMs = maintainDelayMs;
        if (logDir != null) {
            new File(logDir).mkdirs();
        }
    }

    /**
     * Once the crash library is up, old logs beyond the limits are removed after maintainDelayMs,
     * off the calling thread.
     */
    public void onInitialized() {
        Thread maintainer = new Thread(() -> {
            try {
                Thread.sleep(maintainDelayMs);
            } catch (InterruptedException e) {
                return;
            }
            maintain();
        }, "crash-log-maintain");
        maintainer.setDaemon(true);
        maintainer.start();
    }

    /**
     * A new ANR log may be kept while fewer than maxAnrLogCount are present.
     */
    public boolean isAnrFileAllowed() {
        if (logDir == null) {
            return false;
        }
        File[] anrFiles = CrashFileUtils.listCrashFiles(logDir, CrashFileUtils.ANR);
        return anrFiles == null || anrFiles.length < maxAnrLogCount;
    }

    /**
     * Drops a log that will not be reported.
     */
    public void recycleFile(File file) {
        if (file != null) {
            file.delete();
        }
    }

    void maintain() {
        if (logDir == null) {
            return;
        }
        trim(CrashFileUtils.listCrashFiles(logDir, CrashFileUtils.JAVA, CrashFileUtils.NATIVE), maxCrashLogCount);
        trim(CrashFileUtils.listCrashFiles(logDir, CrashFileUtils.ANR), maxAnrLogCount);
    }

    /**
     * Deletes the oldest files (by name, which starts with the time) until max remain.
     */
    private static void trim(File[] files, int max) {
        if (files == null || files.length <= max) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (int i = 0; i < files.length - max; i++) {
            files[i].delete();
        }
    }
}
