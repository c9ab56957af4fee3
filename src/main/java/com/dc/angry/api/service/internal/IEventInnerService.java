package com.dc.angry.api.service.internal;

/**
 * The SDK-side face of the event service. The event service registers under it; no member is
 * called through it yet.
 */
public interface IEventInnerService {
}
