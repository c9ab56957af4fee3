package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IEventService;
import com.dc.angry.api.service.internal.IEventInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;

/**
 * The event service, under its engine-facing and its SDK-side type. Neither declares a call yet.
 */
@ServiceProviders({
        @ServiceProvider(IEventService.class),
        @ServiceProvider(IEventInnerService.class)
})
public class EventServiceImpl implements IEventService, IEventInnerService {
}
