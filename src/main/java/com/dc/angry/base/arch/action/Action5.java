package com.dc.angry.base.arch.action;

/**
 * A callback taking five arguments.
 */
public interface Action5<T0, T1, T2, T3, T4> {
    void call(T0 t0, T1 t1, T2 t2, T3 t3, T4 t4);
}
