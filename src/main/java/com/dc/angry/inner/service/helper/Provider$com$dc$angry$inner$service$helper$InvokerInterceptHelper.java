/*
 * Declares InvokerInterceptHelperImpl to the service container under IInvokerInterceptHelper at a
 * non-root path, with no dependencies to inject. Its lifecycle actions delegate to three static
 * methods of the anonymous metadata class. Each takes the instance, and load also takes the
 * IConfigManager. The getter reads through one InstanceProvider, so the helper's per-class handler
 * cache lives on whatever instance that provider returns.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers InvokerInterceptHelperImpl as the IInvokerInterceptHelper under path
 * "helper/invoker", where the cross service finds it.
 */
public class Provider$com$dc$angry$inner$service$helper$InvokerInterceptHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider<InvokerInterceptHelperImpl> provider = new InstanceProvider<>(InvokerInterceptHelperImpl::new);

        // This helper declares no dependencies, so the findings list stays empty.
        final List<ServiceFindingMetadata> findings = new ArrayList<>();

        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        // A lookup for this helper has to name this path, in the same way the
                        // migrate helper's finding names "helper/login".
                        path = "helper/invoker";
                        serviceType = IInvokerInterceptHelper.class;
                        extra = "";
                        // Every read of the service goes through this same provider object created
                        // at the start of init.
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        // The second argument is the IConfigManager, as load's parameter type
                        // shows. It is passed on but not read.
                        onLoadAction = (o, manager) -> load(o, manager);
                        onStartAction = o -> startService(o);
                        onUnloadAction = o -> unload(o);
                    }

                    // The load, start and unload hooks do nothing for this helper.
                    private static void load(final Object serviceInstance, final IConfigManager configManager) {

                    }

                    private static void startService(final Object serviceInstance) {

                    }

                    private static void unload(final Object serviceInstance) {

                    }
                }
        };
    }
}
