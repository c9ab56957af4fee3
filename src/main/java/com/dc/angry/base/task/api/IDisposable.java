package com.dc.angry.base.task.api;

import com.dc.angry.base.arch.action.Action0;

/**
 * The handle of one subscription to a task. dispose() cancels it: no further step starts, and the
 * work registered with action() is run to stop what is under way (its outcome still reaches the
 * subscriber).
 */
public interface IDisposable {

    void dispose();

    boolean isDisposed();

    /**
     * Registers onDispose to run when this subscription is disposed; it runs at once if that
     * already happened.
     */
    void action(Action0 onDispose);
}
