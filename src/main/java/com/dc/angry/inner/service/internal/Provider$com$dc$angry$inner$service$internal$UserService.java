/*
 * Registers UserServiceImpl as a singleton IUserService with no injected dependencies. Unlike the
 * other generated providers, its start hook is empty and its unload hook does the work. Unload
 * calls onUnload, which removes the stored user token and clears the in-memory session token.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$internal$UserService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider provider = new InstanceProvider<>(UserServiceImpl::new);

        // Stays empty because UserServiceImpl declares no fields for the framework to inject.
        final List findings = new ArrayList<>();

        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IUserService.class;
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

                    private static void startService(final Object serviceInstance) {

                    }

                    // After unload, getUserToken returns null until updateUserToken saves a new
                    // token, but the stored login type is kept.
                    private static void unload(final Object serviceInstance) {
                        ((UserServiceImpl) serviceInstance).onUnload();
                    }
                }
        };
    }
}
