/*
 * Describes BackendLogServiceImpl to the service framework as a singleton IBackendLogService with
 * one dependency finding for IGatewayInnerService. The finding carries a factory that takes the
 * service instance and returns an Action1, which writes the resolved gateway service into the
 * instance's package-private gatewayService field. The start hook calls onStart to set up crash
 * handling and log export, while load and unload do nothing.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$internal$BackendLogService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider provider = new InstanceProvider<>(BackendLogServiceImpl::new);

        final List findings = new ArrayList<>();
        // The lambda captures the target service instance, so the action it produces later needs
        // only the resolved IGatewayInnerService.
        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "", o -> gatewayServiceInjector(o)));

        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IBackendLogService.class;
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

                    // The cast relies on the instance coming from this record's serviceGetter,
                    // which builds BackendLogServiceImpl.
                    private static void startService(final Object serviceInstance) {
                        ((BackendLogServiceImpl) serviceInstance).onStart();
                    }

                    private static void unload(final Object serviceInstance) {

                    }
                }
        };
    }

    /**
     * This direct field write works because this class shares BackendLogServiceImpl's package and
     * the field has package access.
     */
    private static void injectGatewayService(Object service, IGatewayInnerService gatewayService) {
        ((BackendLogServiceImpl) service).gatewayService = gatewayService;
    }

    /**
     * Two steps: the service instance is captured now, and the gateway service arrives when the
     * returned action is called.
     */
    private static Action1<IGatewayInnerService> gatewayServiceInjector(final Object service) {
        return s -> injectGatewayService(service, s);
    }
}
