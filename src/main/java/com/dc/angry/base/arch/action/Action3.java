package com.dc.angry.base.arch.action;

/**
 * A callback taking three arguments.
 */
public interface Action3<T, T1, T2> {
    void call(T t, T1 t1, T2 t2);
}
