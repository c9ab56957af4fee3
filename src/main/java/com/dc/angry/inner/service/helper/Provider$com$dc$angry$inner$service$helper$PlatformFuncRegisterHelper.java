/*
 * Describes to the service container how to obtain PlatformFuncRegisterHelperImpl, which has no
 * dependencies. Load and start do nothing. Unloading empties the helper's registrations through
 * clear().
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.helper.IPlatformFuncRegisterHelper;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers PlatformFuncRegisterHelperImpl as the IPlatformFuncRegisterHelper, one instance that
 * keeps the engines' callback objects.
 */
public class Provider$com$dc$angry$inner$service$helper$PlatformFuncRegisterHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // Only holds the constructor reference; the instance comes from getSingleTon when
        // serviceGetter is called.
        final InstanceProvider<PlatformFuncRegisterHelperImpl> provider = new InstanceProvider<>(PlatformFuncRegisterHelperImpl::new);

        // This helper declares no dependencies, so the findings list stays empty.
        final List<ServiceFindingMetadata> findings = new ArrayList<>();

        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        // An empty path is passed as-is, unlike helpers that set their own.
                        path = "";
                        serviceType = IPlatformFuncRegisterHelper.class;
                        extra = "";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        // The hooks forward to the static methods below; only unload has a body.
                        onLoadAction = (o, manager) -> load(o, manager);
                        onStartAction = o -> startService(o);
                        onUnloadAction = o -> unload(o);
                    }

                    // Receives the service instance and config manager but reads neither.
                    private static void load(final Object serviceInstance, final IConfigManager configManager) {

                    }

                    // Receives the service instance but does nothing with it.
                    private static void startService(final Object serviceInstance) {

                    }

                    // Unload forgets every registered callback.
                    private static void unload(final Object serviceInstance) {
                        ((PlatformFuncRegisterHelperImpl) serviceInstance).clear();
                    }
                }
        };
    }
}
