package com.dc.angry.base.global;

import com.dc.angry.base.arch.func.Func0;

/**
 * Makes one instance with the factory, on the first getSingleTon call, and gives that same
 * instance ever after.
 */
public class InstanceProvider<T> {

    private final Func0<T> factory;
    private volatile T instance;

    public InstanceProvider(Func0<T> factory) {
        this.factory = factory;
    }

    public T getSingleTon() {
        T current = instance;
        if (current == null) {
            synchronized (this) {
                current = instance;
                if (current == null) {
                    current = factory.call();
                    instance = current;
                }
            }
        }
        return current;
    }
}
