package com.dc.angry.base.arch.func;

/**
 * A function of one argument. The result type comes first: Func1<R, P> maps a P to an R.
 */
public interface Func1<R, P> {
    R call(P p);
}
