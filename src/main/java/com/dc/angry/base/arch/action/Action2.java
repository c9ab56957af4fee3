package com.dc.angry.base.arch.action;

/**
 * A callback taking two arguments.
 */
public interface Action2<T, T1> {
    void call(T t, T1 t1);
}
