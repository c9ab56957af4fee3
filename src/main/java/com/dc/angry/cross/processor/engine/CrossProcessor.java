/*
 * Single shared entry point for the bridge. Each call is forwarded unchanged to one of three
 * private delegates created in the constructor: a DataConverter for string conversion, a
 * ReferenceManagerImpl for native object ids and an EngineInvokerImpl for calls into the engine.
 * Because the reference manager's constructor registers the native service preset, that preset
 * holds id -1 as soon as the instance exists.
 */
package com.dc.angry.cross.processor.engine;

import com.dc.angry.api.aop.ano.BaseMonitor;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.base.arch.IType;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IEngineInvoker;
import com.dc.angry.cross.processor.api.IReferenceManager;

public final class CrossProcessor implements IDataConverter, IEngineInvoker, IReferenceManager {

    public static CrossProcessor instance = new CrossProcessor();

    private IDataConverter converter;

    @BaseMonitor
    private IReferenceManager referenceManager;
    private IEngineInvoker engineInvoker;

    private CrossProcessor() {
        converter = new DataConverter();
        referenceManager = new ReferenceManagerImpl();
        engineInvoker = new EngineInvokerImpl();
    }

    @Override
    public String toString(TypedValue value) {
        return converter.toString(value);
    }

    @Override
    public Object toValue(IType type, String str) {
        return converter.toValue(type, str);
    }

    @Override
    public void invoke(long refId, String methodName, TypedValue... args) {
        engineInvoker.invoke(refId, methodName, args);
    }

    @Override
    public void release(long refId) {
        engineInvoker.release(refId);
    }

    @Override
    public void setEngine(IEnginePlatform engine) {
        engineInvoker.setEngine(engine);
    }

    /**
     * Each ref call returns a new id, starting at 0 after the preset, even for an object that is
     * already registered.
     */
    @Override
    public long ref(IType iType, Object object) {
        return referenceManager.ref(iType, object);
    }

    @Override
    public void unRef(long refId) {
        referenceManager.unRef(refId);
    }

    @Override
    public TypedValue get(long refId) {
        return referenceManager.get(refId);
    }
}
