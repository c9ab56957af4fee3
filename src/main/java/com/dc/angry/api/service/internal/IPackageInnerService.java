package com.dc.angry.api.service.internal;

/**
 * Package state that only the SDK itself reads.
 */
public interface IPackageInnerService {

    /**
     * True once initializeSDK has succeeded.
     */
    boolean isInitialized();

    /**
     * The language set by the engine, or the recommended one when none is set.
     */
    String getEngineLanguage();

    Boolean isGDPREnabled();
}
