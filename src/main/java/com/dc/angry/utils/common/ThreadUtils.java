package com.dc.angry.utils.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker pools for background work: a cached pool, a single thread and fixed pools by size. The
 * threads are daemons, so they never keep a JVM alive.
 */
public final class ThreadUtils {
    private static final ExecutorService CACHED = Executors.newCachedThreadPool(factory("cached"));
    private static final ScheduledExecutorService SINGLE = Executors.newSingleThreadScheduledExecutor(factory("single"));
    /** Only waits out delays; the delayed task itself then runs on its own pool. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(factory("timer"));
    private static final Map<Integer, ExecutorService> FIXED = new HashMap<>();

    private ThreadUtils() {
    }

    /**
     * A unit of background work: subclasses put it in exec(). A task cancelled before it starts
     * never runs.
     */
    public abstract static class SimpleTask<T> implements Runnable {
        private volatile boolean canceled;
        private volatile Future<?> future;

        public abstract void exec();

        @Override
        public final void run() {
            if (!canceled) {
                exec();
            }
        }

        /**
         * Stops the task from running if it has not started; a running task is not interrupted.
         */
        public void cancel() {
            canceled = true;
            Future<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    /**
     * The shared cached pool: a thread for every task that finds none idle.
     */
    static ExecutorService getCachedPool() {
        return CACHED;
    }

    private static void executeByCached(SimpleTask<?> task) {
        task.future = CACHED.submit(task);
    }

    /**
     * Runs the task on the cached pool after the delay.
     */
    public static void executeByCachedWithDelay(SimpleTask<?> task, long delay, TimeUnit unit) {
        task.future = TIMER.schedule(() -> executeByCached(task), delay, unit);
    }

    /**
     * Runs the task on the single worker thread after the delay; tasks there run one at a time.
     */
    public static void executeBySingleWithDelay(SimpleTask<?> task, long delay, TimeUnit unit) {
        task.future = SINGLE.schedule(task, delay, unit);
    }

    /**
     * Runs the task on the fixed pool of that many threads, made on its first use.
     */
    public static void executeByFixed(int size, SimpleTask<?> task) {
        ExecutorService pool;
        synchronized (FIXED) {
            pool = FIXED.get(size);
            if (pool == null) {
                pool = Executors.newFixedThreadPool(size, factory("fixed" + size));
                FIXED.put(size, pool);
            }
        }
        task.future = pool.submit(task);
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "angry-" + name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
