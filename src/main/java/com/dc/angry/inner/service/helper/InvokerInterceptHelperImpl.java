package com.dc.angry.inner.service.helper;

import com.dc.angry.api.aop.ano.Aop;
import com.dc.angry.api.aop.interfaces.IInvokeHandler;
import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.utils.log.Agl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs, around each engine call, the IInvokeHandler that the called method's @Aop names. A
 * handler that intercepts in handleBefore keeps the method from running: the call then goes to a
 * stand-in target that does nothing.
 */
@ServiceProvider(IInvokerInterceptHelper.class)
public class InvokerInterceptHelperImpl implements IInvokerInterceptHelper {

    /**
     * One handler per class name, made on first use and shared by every call.
     */
    private final Map<String, IInvokeHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void handleInfoBeforeInvoke(IInvokeHandler.InvokeContext context) {
        Method method = context.val.method;
        Aop aop = method.getAnnotation(Aop.class);
        IInvokeHandler handler = handlerOf(aop);
        if (handler == null) {
            return;
        }
        if (handler.handleBefore(aop, context)) {
            context.object = noOpTarget(method.getDeclaringClass());
        }
    }

    @Override
    public void handleInfoAfterInvoke(IInvokeHandler.InvokeContext context) {
        Aop aop = context.val.method.getAnnotation(Aop.class);
        IInvokeHandler handler = handlerOf(aop);
        if (handler != null) {
            handler.handleAfter(aop, context);
        }
    }

    /**
     * Null when there is no @Aop or its class cannot be made (e.g. a debug-only handler left out
     * of this build).
     */
    private IInvokeHandler handlerOf(Aop aop) {
        if (aop == null) {
            return null;
        }
        String name = aop.useString();
        IInvokeHandler handler = handlers.get(name);
        if (handler != null) {
            return handler;
        }
        try {
            handler = (IInvokeHandler) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Agl.w("aop handler unavailable: " + name + " " + e);
            return null;
        }
        IInvokeHandler old = handlers.putIfAbsent(name, handler);
        return old != null ? old : handler;
    }

    /**
     * An object of the method's interface whose methods do nothing and return the default value.
     */
    private static Object noOpTarget(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, m, args) -> defaultValue(m.getReturnType()));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == void.class || !type.isPrimitive()) {
            return null;
        }
        return Array.get(Array.newInstance(type, 1), 0);
    }
}
