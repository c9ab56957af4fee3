package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.google_login.Provider$com$dc$angry$google_login$GoogleLoginService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Contributes a single provider, for the "google" login and social service, and an empty
 * service-path map that is new on every call.
 */
public class GenManager$google_login implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[]{
                new Provider$com$dc$angry$google_login$GoogleLoginService(),
        };
    }
}
