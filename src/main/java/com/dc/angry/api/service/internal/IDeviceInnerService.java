package com.dc.angry.api.service.internal;

/**
 * Device facts that only the SDK itself reads.
 */
public interface IDeviceInnerService {

    /**
     * Whether the device (its channel) provides its own exit UI.
     */
    boolean provideExitUI();
}
