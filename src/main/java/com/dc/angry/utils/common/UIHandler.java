package com.dc.angry.utils.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * The two places work is handed to: main() runs on the main looper, sub() on a worker thread.
 * Callers reach it through INSTANCE.
 */
public final class UIHandler {
    public static final UIHandler INSTANCE = new UIHandler();

    private final Executor main = command -> new Handler(Looper.getMainLooper()).post(command);

    private UIHandler() {
    }

    /**
     * Posts each command to the main looper.
     */
    public Executor main() {
        return main;
    }

    /**
     * Runs each command on ThreadUtils' cached pool.
     */
    public Executor sub() {
        return ThreadUtils.getCachedPool();
    }
}
