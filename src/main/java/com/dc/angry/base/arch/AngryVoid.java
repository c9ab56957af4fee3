package com.dc.angry.base.arch;

/**
 * The result of a task that has no value to give.
 */
public final class AngryVoid {
    public static final AngryVoid instance = new AngryVoid();

    private AngryVoid() {
    }
}
