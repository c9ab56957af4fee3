/*
 * Gives the service framework one metadata record for the IAndroidService implementation. The
 * record supplies a shared instance through InstanceProvider.getSingleTon, sets initial type JUST,
 * lists no dependencies to inject and provides three lifecycle hooks. Only the start hook does
 * work: it calls AndroidServiceImpl.onStart so the background-tracking callbacks get registered.
 * The load and unload hooks are empty.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$internal$AndroidService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider provider = new InstanceProvider<>(AndroidServiceImpl::new);

        // Left empty because AndroidServiceImpl declares no fields for the framework to inject.
        final List findings = new ArrayList<>();

        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IAndroidService.class;
                        extra = "";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (o, manager) -> load(o, manager);
                        onStartAction = o -> startService(o);
                        onUnloadAction = o -> unload(o);
                    }

                    private static void load(final Object serviceInstance, final IConfigManager configManager) {

                    }

                    // The cast holds when the instance passed in comes from this record's
                    // serviceGetter, which builds AndroidServiceImpl.
                    private static void startService(final Object serviceInstance) {
                        ((AndroidServiceImpl) serviceInstance).onStart();
                    }

                    private static void unload(final Object serviceInstance) {

                    }
                }
        };
    }
}
