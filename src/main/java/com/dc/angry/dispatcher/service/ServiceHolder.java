/*
 * Stores services by type and an extra string, and lets callers fetch one directly or get a task
 * that completes once it is registered. Each entry is a zero-argument factory that always returns
 * the same object captured at registration. For an interface class, register first wraps that
 * object in a dynamic proxy. storeFactory saves the factory and then passes its value to every
 * awaiter queued for exactly that type and extra, emptying the queue. findWithTask completes from
 * an existing factory, or queues its awaiter through addWaiter until a matching register call
 * arrives.
 */
package com.dc.angry.dispatcher.service;

import com.dc.angry.api.service.manager.IServiceHolder;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.dispatcher.proxy.ServiceInvocationHandler;

import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceHolder implements IServiceHolder {
    /**
     * Maps type to extra to factory. A type key may map to null, which storeFactory and the
     * lookups all tolerate.
     */
    private Map<Type, Map<String, Func0<?>>> factories = new HashMap<>();
    /**
     * Pending awaiters, keyed like factories. A list is emptied once its service is registered, so
     * each awaiter completes at most once.
     */
    private Map<Type, Map<String, List<IAwait<Object>>>> waiters = new HashMap<>();

    @Override
    public void register(Class<?> clz, String extra, Object o) {
        register((Type) clz, extra, o);
    }

    @Override
    public void register(Type type, String extra, Object o) {
        // Only Class keys can become proxies; other Type kinds, such as parameterized types, store
        // the object unchanged.
        if (type instanceof Class) {
            Class<?> clz = (Class<?>) type;
            if (!clz.isInterface()) {
                storeFactory(type, extra, () -> o);
            } else {
                // interface services are exposed through a dynamic proxy
                Object proxy = Proxy.newProxyInstance(clz.getClassLoader(), new Class[] {clz}, new ServiceInvocationHandler(o));
                // The proxy is created once, outside the lambda, so every call of this factory
                // returns the same proxy rather than a new one.
                storeFactory(type, extra, () -> proxy);
            }
        } else {
            storeFactory(type, extra, () -> o);
        }
    }

    private void storeFactory(Type type, String extra, Func0<Object> factory) {
        Map<String, Func0<?>> extras = null;
        // A present key with a null value is treated like a missing key, so extras is never null
        // below.
        if (factories.containsKey(type)) {
            extras = factories.get(type);
            if (extras == null) {
                extras = new HashMap<>();
                factories.put(type, extras);
            }
        } else {
            extras = new HashMap<>();
            factories.put(type, extras);
        }

        // Registering the same type and extra again replaces the earlier factory.
        extras.put(extra, factory);

        // The factory is called once here so waiters receive the service itself; for an interface
        // this is the proxy, not the raw object.
        notifyWaiters(type, extra, factory.call());
    }

    private void notifyWaiters(Type type, String extra, Object result) {
        if (!waiters.containsKey(type)) {
            return;
        }

        Map<String, List<IAwait<Object>>> extraWaiters = waiters.get(type);
        // Only waiters for this exact extra are resolved; waiters queued under other extras of the
        // same type stay queued.
        if (extraWaiters == null || !extraWaiters.containsKey(extra)) return;

        List<IAwait<Object>> awaitors = extraWaiters.get(extra);

        if (awaitors != null) {
            for (IAwait<Object> waiter : awaitors) {
                waiter.onSuccess(result);
            }
            // Cleared after notifying so a later re-registration of the same key does not complete
            // these awaiters a second time.
            awaitors.clear();
        }
    }

    @Override
    public ITask<Object> findWithTask(Class<?> type, String extra) {
        Map<String, Func0<?>> extras = getFactories(type);
        if (extras != null) {
            Func0<?> service = extras.get(extra);
            if (service != null) {
                // The factory is looked up now but is only called inside the hook, which completes
                // the awaiter with its value.
                return Tasker.<Object>empty()
                        .hookMap((o, await) -> completeWithFactory(service, o, await))
                        .toTask();
            }
        }

        // not registered yet: wait until it is
        return Tasker.<Object>empty()
                .hookMap((o, await) -> addWaiter(type, extra, o, await))
                .toTask();
    }

    private static void completeWithFactory(Func0 service, Object o, IAwait await) {
        await.onSuccess(service.call());
    }

    /**
     * Queues the awaiter under the Class key; notifyWaiters finds it because register stores Class
     * types under the same Type key.
     */
    private void addWaiter(Class clz, String extra, Object ignored, IAwait<Object> awaitor) {
        Map<String, List<IAwait<Object>>> extraWaiters = waiters.get(clz);
        List<IAwait<Object>> awaitors = null;
        if (extraWaiters == null) {
            extraWaiters = new HashMap<>();
            waiters.put(clz, extraWaiters);
        } else {
            awaitors = extraWaiters.get(extra);
        }

        if (awaitors == null) {
            awaitors = new ArrayList<>();
            extraWaiters.put(extra, awaitors);
        }

        awaitors.add(awaitor);
    }

    @Override
    public <T> T find(Class<T> serviceType, String extra) {
        Map<String, Func0<?>> extras = getFactories(serviceType);
        if (extras != null) {
            Func0<?> service = extras.get(extra);
            if (service != null) {
                return (T) service.call();
            }
        }
        // Null when the type or the extra has no registration; this method never queues or waits.
        return null;
    }

    @Override
    public Object find(Type serviceType, String extra) {
        Map<String, Func0<?>> items = getFactories(serviceType);
        if (items == null) return null;
        // Returns the stored Func0 entry for the extra, or null when nothing matches.
        return items.get(extra);
    }

    private Map<String, Func0<?>> getFactories(Type serviceType) {
        if (factories.containsKey(serviceType)) {
            return factories.get(serviceType);
        }
        return null;
    }

    @Override
    public List<String> getExtras(Type type) {
        // Always a new list, which is empty for an unknown type, so callers can change it without
        // touching the holder.
        List<String> extras = new ArrayList<>();
        if (factories.containsKey(type)) {
            Map<String, Func0<?>> srvs = factories.get(type);
            if (srvs != null) {
                extras.addAll(srvs.keySet());
            }
        }
        return extras;
    }

    @Override
    public <T> Map<String, Func0<T>> from(Class<T> serviceType) {
        // Copies the entries into a new map; no factory is called, and each value is cast
        // unchecked to Func0<T>.
        Map<String, Func0<T>> result = new HashMap<>();
        Map<String, Func0<?>> extras = getFactories(serviceType);
        if (extras != null) {
            for (Map.Entry<String, Func0<?>> e : extras.entrySet()) {
                result.put(e.getKey(), (Func0<T>) e.getValue());
            }
        }

        return result;
    }
}
