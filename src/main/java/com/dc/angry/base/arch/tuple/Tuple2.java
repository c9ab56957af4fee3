/*
 * Holds two values in public, non-final fields that callers may reassign.
 */
package com.dc.angry.base.arch.tuple;

/**
 * Two values kept together.
 */
public class Tuple2<T1, T2> {
    public T1 item1;
    public T2 item2;

    public Tuple2(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
