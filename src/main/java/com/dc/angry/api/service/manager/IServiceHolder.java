package com.dc.angry.api.service.manager;

import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.task.ITask;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * The services of one module path, each registered under its type and an extra ("" for the
 * default one).
 */
public interface IServiceHolder {

    void register(Class<?> clz, String extra, Object o);

    void register(Type type, String extra, Object o);

    /**
     * A task giving the service of type and extra, as soon as it is registered.
     */
    ITask<Object> findWithTask(Class<?> type, String extra);

    /**
     * The service of serviceType and extra, or null if none is registered.
     */
    <T> T find(Class<T> serviceType, String extra);

    /**
     * The factory (a Func0) of the service of serviceType and extra, or null.
     */
    Object find(Type serviceType, String extra);

    /**
     * The extras under which services of type are registered.
     */
    List<String> getExtras(Type type);

    /**
     * The factories of every service of serviceType, by extra.
     */
    <T> Map<String, Func0<T>> from(Class<T> serviceType);
}
