package com.dc.angry.dispatcher.monitor;

import com.dc.angry.utils.log.ILogCapture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the latest lines that Agl logged (at most MAX_LINES), each as "tag: message", so they can
 * be looked at after something went wrong.
 */
public class LogCapture implements ILogCapture {

    public static final int MAX_LINES = 200;

    private final Deque<String> lines = new ArrayDeque<>();

    @Override
    public synchronized void onLog(int priority, String tag, String msg) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(tag + ": " + msg);
    }

    /**
     * The kept lines, oldest first.
     */
    public synchronized List<String> recentLines() {
        return new ArrayList<>(lines);
    }
}
