package com.dc.angry.base.arch;

/**
 * An outcome: the value, and the error when there was one (null otherwise).
 */
public class Try<V, E> {
    public final V val;
    public final E err;

    public Try(V val, E err) {
        this.val = val;
        this.err = err;
    }
}
