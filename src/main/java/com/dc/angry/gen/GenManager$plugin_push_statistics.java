package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.plugin_push_statistics.Provider$com$dc$angry$plugin_push_statistics$DCEventManagerService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Contributes a single provider, for DCEventManagerService, and an empty service-path map that is
 * new on every call.
 */
public class GenManager$plugin_push_statistics implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[]{
                new Provider$com$dc$angry$plugin_push_statistics$DCEventManagerService(),
        };
    }
}
