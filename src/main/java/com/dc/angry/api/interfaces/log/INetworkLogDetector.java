package com.dc.angry.api.interfaces.log;

/**
 * Detector of network trouble whose findings go to the backend log. The backend log service hands
 * out its detector through getNetworkDetector; no member is called through this type yet.
 */
public interface INetworkLogDetector {
}
