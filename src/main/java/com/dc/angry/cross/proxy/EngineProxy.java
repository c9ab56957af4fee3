/*
 * Base class for Java objects that stand in for engine-side objects. Each interface call is sent
 * through the injected invoker as a method name plus typed arguments, addressed by __ref.
 */
package com.dc.angry.cross.proxy;

import com.dc.angry.base.arch.IType;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.processor.api.IEngineInvoker;

public abstract class EngineProxy implements ProxySetup {

    public String __platform;
    /**
     * Holds -1 until the owner assigns the engine-side handle, and invoke and finalize pass
     * whatever value it holds.
     */
    public long __ref = -1;
    private IEngineInvoker engineInvoker;
    protected IType currentType;

    protected void invoke(String name, TypedValue... args) {
        engineInvoker.invoke(__ref, name, args);
    }

    @Override
    public void setEngineInvoker(IEngineInvoker engineInvoker) {
        this.engineInvoker = engineInvoker;
    }

    @Override
    public void setCurrentType(IType currentType) {
        this.currentType = currentType;
    }

    /**
     * Releases the engine-side reference once this proxy is garbage-collected, so setEngineInvoker
     * must have run before that happens.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        engineInvoker.release(__ref);

    }
}
