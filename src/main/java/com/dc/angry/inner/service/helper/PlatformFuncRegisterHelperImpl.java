/*
 * Keeps two in-memory lists of platform callbacks, one for Corona functions and one for Unity
 * functions. Callers register entries one at a time and later read them back as unmodifiable
 * views, and clear empties both lists.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.interfaces.platform.ICoronaFunc;
import com.dc.angry.api.interfaces.platform.IUnityFunc;
import com.dc.angry.api.service.helper.IPlatformFuncRegisterHelper;
import com.dc.angry.base.apt.ano.ServiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ServiceProvider(IPlatformFuncRegisterHelper.class)
public class PlatformFuncRegisterHelperImpl implements IPlatformFuncRegisterHelper {
    private List<ICoronaFunc> coronaFuncs = new ArrayList<>();
    private List<IUnityFunc> unityFuncs = new ArrayList<>();

    @Override
    public void clear() {
        coronaFuncs.clear();
        unityFuncs.clear();
    }

    @Override
    public void registerCoronaFunc(ICoronaFunc func) {
        // There is no null or duplicate check, so registering the same func twice makes it appear
        // twice in getAllCoronaFunc.
        coronaFuncs.add(func);
    }

    @Override
    public void registerUnityFunc(IUnityFunc func) {
        unityFuncs.add(func);
    }


    @Override
    public List<ICoronaFunc> getAllCoronaFunc() {
        // The unmodifiable view is live: later registrations and clear show through it, but a
        // caller cannot add or remove entries via it.
        return Collections.unmodifiableList(coronaFuncs);
    }

    @Override
    public List<IUnityFunc> getAllUnityFunc() {
        return Collections.unmodifiableList(unityFuncs);
    }
}
