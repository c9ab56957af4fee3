/*
 * Registers EventServiceImpl under both IEventService and IEventInnerService. The two entries
 * share one InstanceProvider getter and one empty findings list, so nothing is injected. All of
 * their load, start and unload hooks do nothing.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IEventService;
import com.dc.angry.api.service.internal.IEventInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$EventService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // A single provider serves both entries; its getSingleTon is the getter each entry stores.
        InstanceProvider<EventServiceImpl> provider = new InstanceProvider<>(EventServiceImpl::new);
        // Empty, because this service declares no dependencies for the framework to inject.
        List<ServiceFindingMetadata> findings = new ArrayList<>();

        // Double-brace initialisation: each element is an anonymous subclass that sets inherited
        // fields in its initialiser.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = IEventService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            onLoadAction = (o, config) -> {
            };
            onStartAction = o -> {
            };
            onUnloadAction = o -> {
            };
        }}, new ServiceProviderMetadata() {{
            // Differs from the first entry only in serviceType; every other field matches.
            path = "";
            serviceType = IEventInnerService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            onLoadAction = (o, config) -> {
            };
            onStartAction = o -> {
            };
            onUnloadAction = o -> {
            };
        }}};
    }

}
