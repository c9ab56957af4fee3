package com.dc.angry.inner.log;

import com.dc.angry.api.interfaces.log.INetworkLogDetector;

/**
 * The backend log service's network trouble detector. INetworkLogDetector declares no members
 * yet, so there is nothing to detect through it.
 */
public class NetworkLogDetector implements INetworkLogDetector {
}
