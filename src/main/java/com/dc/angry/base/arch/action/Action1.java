package com.dc.angry.base.arch.action;

/**
 * A callback taking one argument.
 */
public interface Action1<T> {
    void call(T t);
}
