package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.cross.Provider$com$dc$angry$cross$CrossServiceImpl;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Contributes a single provider, for CrossServiceImpl (the engine's ICrossService), and an empty
 * service-path map that is new on every call.
 */
public class GenManager$cross implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[]{
                new Provider$com$dc$angry$cross$CrossServiceImpl(),

        };
    }
}
