package com.dc.angry.base.arch.action;

/**
 * A callback taking four arguments.
 */
public interface Action4<T, T1, T2, T3> {
    void call(T t, T1 t1, T2 t2, T3 t3);
}
