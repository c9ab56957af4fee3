package com.dc.angry.base.arch.action;

/**
 * A callback taking no argument.
 */
public interface Action0 {
    void call();
}
