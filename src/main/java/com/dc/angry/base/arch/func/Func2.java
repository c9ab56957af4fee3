package com.dc.angry.base.arch.func;

/**
 * A function of two arguments. The result type comes first: Func2<R, P1, P2> maps (P1, P2) to R.
 */
public interface Func2<R, P1, P2> {
    R call(P1 p1, P2 p2);
}
