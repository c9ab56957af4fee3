/*
 * Holds three values in public, reassignable fields; the constructor stores them as given, with no
 * checks.
 */
package com.dc.angry.base.arch.tuple;

/**
 * Three values kept together.
 */
public class Tuple3<T1, T2, T3> {
    public T1 item1;
    public T2 item2;
    public T3 item3;

    public Tuple3(T1 item1, T2 item2, T3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }
}
