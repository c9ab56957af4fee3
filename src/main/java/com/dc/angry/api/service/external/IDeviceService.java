package com.dc.angry.api.service.external;

/**
 * Facts of the device that the SDK sends to its servers.
 */
public interface IDeviceService {

    /**
     * The device id as the game engine knows it.
     */
    String getEngineDeviceId();

    /**
     * The SDK's own device id, kept across restarts.
     */
    String getDcDeviceId();

    String getDeviceType();

    String getDeviceOs();

    String getDeviceLanguage();
}
