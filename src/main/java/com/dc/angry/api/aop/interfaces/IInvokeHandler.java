package com.dc.angry.api.aop.interfaces;

import com.dc.angry.api.aop.ano.Aop;
import com.dc.angry.base.ex.IBusinessException;

import java.lang.reflect.Method;

/**
 * Runs around one call of a method annotated with {@link Aop}. Handlers are shared between calls,
 * so any per-call state lives in the {@link InvokeContext}.
 */
public interface IInvokeHandler {

    /**
     * Runs before the call.
     *
     * @return true to intercept: the method itself is then not called, and handleAfter still runs
     * (to set the context's returnValue or exception).
     */
    boolean handleBefore(Aop aop, InvokeContext context);

    /**
     * Runs after the call (or after an intercepted one). It may replace returnValue or set or clear
     * exception.
     */
    void handleAfter(Aop aop, InvokeContext context);

    /**
     * One call: what came in (val), and what the caller will use. The caller invokes
     * val.method on object with params, so a before-hook may replace those two, and it reads
     * returnValue and exception after the after-hooks.
     */
    class InvokeContext {
        /**
         * The call as it came in; never changed.
         */
        public final Invocation val;
        /**
         * The target the method is invoked on.
         */
        public Object object;
        public Object[] params;
        /**
         * The object the caller works through (the cross processor for engine calls).
         */
        public Object delegateObject;
        public Object returnValue;
        public Throwable exception;
        /**
         * Set by SyncMethodHandler when the method is already in flight.
         */
        public boolean syncErr;

        public InvokeContext(Method method, Object object, Object[] params) {
            this.val = new Invocation(method, object, params);
            this.object = object;
            this.params = params;
        }
    }

    /**
     * The method, target and arguments of a call.
     */
    class Invocation {
        public final Method method;
        public final Object object;
        public final Object[] params;

        public Invocation(Method method, Object object, Object[] params) {
            this.method = method;
            this.object = object;
            this.params = params;
        }
    }

    /**
     * A call refused because the same method is still in flight (code 951).
     */
    class SyncMethodException extends RuntimeException implements IBusinessException {
        private final int code;

        public SyncMethodException(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
