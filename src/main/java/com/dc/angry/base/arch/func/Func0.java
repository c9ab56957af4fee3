package com.dc.angry.base.arch.func;

/**
 * A function of no argument giving R.
 */
public interface Func0<R> {
    R call();
}
