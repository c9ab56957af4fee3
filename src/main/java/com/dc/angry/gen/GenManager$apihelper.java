package com.dc.angry.gen;

import com.dc.angry.apihelper.Provider$com$dc$angry$apihelper$AiHelperService;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Contributes a single provider, for the AIHelp FAQ and staff chat ("aihelper"), and an empty
 * service-path map that is new on every call.
 */
public class GenManager$apihelper implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[]{
                new Provider$com$dc$angry$apihelper$AiHelperService(),
        };
    }
}
