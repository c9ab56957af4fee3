package com.dc.angry;

import com.dc.angry.base.task.ITask;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs Robolectric's paused main looper while the SDK's worker threads work.
 */
public final class Pump {

    private Pump() {
    }

    /** Idles the main looper until condition holds; fails after 30 s. */
    public static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** The task's value ("null" for null), or the error it failed with. */
    public static Object run(ITask<?> task) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        task.await(v -> out.set(v == null ? "null" : v), out::set);
        pumpUntil(() -> out.get() != null);
        return out.get();
    }
}
