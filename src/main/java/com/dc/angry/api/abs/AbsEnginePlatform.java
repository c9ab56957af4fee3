package com.dc.angry.api.abs;

import com.dc.angry.api.interfaces.platform.ICoronaFunc;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.api.interfaces.platform.IUnityFunc;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.helper.IPlatformFuncRegisterHelper;
import com.dc.angry.api.service.internal.ICrossService;

import java.util.ArrayList;
import java.util.List;

/**
 * An engine platform: calls on engine objects go to the callback objects the engine handed in,
 * which IPlatformFuncRegisterHelper keeps.
 */
public abstract class AbsEnginePlatform implements IEnginePlatform {

    @Override
    public void invoke(long refId, String methodName, String[] args) {
        IPlatformFuncRegisterHelper helper = getFuncRegisterHelper();
        // Copies, so a callback that registers another one does not break the loop.
        List<IUnityFunc> unityFuncs = new ArrayList<>(helper.getAllUnityFunc());
        for (IUnityFunc func : unityFuncs) {
            func.invoke(refId, methodName, args);
        }
        List<ICoronaFunc> coronaFuncs = new ArrayList<>(helper.getAllCoronaFunc());
        for (ICoronaFunc func : coronaFuncs) {
            func.invoke(refId, methodName, args);
        }
    }

    /**
     * What the engine gets from the bridge: where it hands in its callback object and reaches the
     * cross service.
     */
    public EngineEntry provide() {
        return new EngineEntry();
    }

    private static IPlatformFuncRegisterHelper getFuncRegisterHelper() {
        return ServiceFinderProxy.findService(IPlatformFuncRegisterHelper.class);
    }

    /**
     * The engine's entry: each call finds its service through ServiceFinderProxy.
     */
    public static class EngineEntry {

        public void registerUnityFunc(IUnityFunc func) {
            getFuncRegisterHelper().registerUnityFunc(func);
        }

        public void registerCoronaFunc(ICoronaFunc func) {
            getFuncRegisterHelper().registerCoronaFunc(func);
        }

        public ICrossService getCrossService() {
            return ServiceFinderProxy.findService(ICrossService.class);
        }
    }
}
