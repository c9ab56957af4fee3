package com.dc.angry.api.service;

import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.base.apt.ano.ServiceDefine;

/**
 * Finds services from anywhere, through the dispatcher set at start-up. A service is looked up in
 * the holder of its interface's module path (@ServiceDefine(path), "" when absent).
 */
public final class ServiceFinderProxy {

    private static volatile IDispatcherService dispatcher;

    private ServiceFinderProxy() {
    }

    public static void setupServiceDispatcher(IDispatcherService dispatcherService) {
        dispatcher = dispatcherService;
    }

    /**
     * The default service (extra "") of type cls, or null if none is registered.
     */
    public static <T> T findService(Class<T> cls) {
        return findService(cls, "");
    }

    /**
     * The service of type cls registered under extra, or null if none is.
     */
    public static <T> T findService(Class<T> cls, String extra) {
        ServiceDefine define = cls.getAnnotation(ServiceDefine.class);
        return findService(define == null ? "" : define.path(), cls, extra);
    }

    /**
     * The service of type cls registered under extra in the holder of module path, or null.
     */
    public static <T> T findService(String path, Class<T> cls, String extra) {
        return dispatcher.getServiceMgr(path).find(cls, extra);
    }
}
