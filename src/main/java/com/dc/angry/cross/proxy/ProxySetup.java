/*
 * Injects the call invoker and the declared type that a proxy uses to label its arguments.
 */
package com.dc.angry.cross.proxy;

import com.dc.angry.base.arch.IType;
import com.dc.angry.cross.processor.api.IEngineInvoker;

public interface ProxySetup {

    void setEngineInvoker(IEngineInvoker engineInvoker);

    void setCurrentType(IType type);
}
