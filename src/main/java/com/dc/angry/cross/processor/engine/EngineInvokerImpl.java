/*
 * Forwards native-to-engine calls: each argument is stringified through the shared converter and
 * the results go to the engine set by setEngine, which must happen before the first invoke.
 * Releasing an engine reference only logs its id.
 */
package com.dc.angry.cross.processor.engine;

import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IEngineInvoker;
import com.dc.angry.utils.log.Agl;

public class EngineInvokerImpl implements IEngineInvoker {
    private IEnginePlatform engine;

    @Override
    public void invoke(long refId, String methodName, IDataConverter.TypedValue... args) {
        String[] stringArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            stringArgs[i] = CrossProcessor.instance.toString(args[i]);
        }
        engine.invoke(refId, methodName, stringArgs);
    }

    @Override
    public void release(long refId) {
        Agl.d("[CROSS_MANAGER] 解除对引擎对象引用: " + refId);
    }

    @Override
    public void setEngine(IEnginePlatform engine) {
        this.engine = engine;
    }
}
