/*
 * Declares a callback that takes two strings and may throw any checked exception.
 */
package com.dc.angry.inner.log.crash.common;

/**
 * 二参回调，允许抛出异常
 */
public interface Callback2 {
    void call(String string1, String string2) throws Exception;
}
