package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.appsflyer.Provider$com$dc$angry$appsflyer$AppsFlyerMonitorService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Contributes a single provider, for the AppsFlyer monitor service (IMonitorService and
 * IPluginUniqueService), and an empty service-path map that is new on every call.
 */
public class GenManager$plugin_monitor_appsflyer implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[]{
                new Provider$com$dc$angry$appsflyer$AppsFlyerMonitorService(),
        };
    }
}
