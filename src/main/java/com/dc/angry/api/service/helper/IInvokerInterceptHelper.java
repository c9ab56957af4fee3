package com.dc.angry.api.service.helper;

import com.dc.angry.api.aop.interfaces.IInvokeHandler;
import com.dc.angry.base.apt.ano.ServiceDefine;

/**
 * Hooks around every call the cross service makes for the engine.
 */
@ServiceDefine(path = "helper/invoker")
public interface IInvokerInterceptHelper {

    /**
     * Runs before the call; may replace the context's object and params.
     */
    void handleInfoBeforeInvoke(IInvokeHandler.InvokeContext context);

    /**
     * Runs after the call, before the caller reads returnValue and exception.
     */
    void handleInfoAfterInvoke(IInvokeHandler.InvokeContext context);
}
