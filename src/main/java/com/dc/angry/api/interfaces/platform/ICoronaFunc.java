package com.dc.angry.api.interfaces.platform;

/**
 * The callback object a Corona engine hands in: receives every call the SDK makes on an engine
 * object.
 */
public interface ICoronaFunc {

    void invoke(long refId, String methodName, String[] args);
}
