package com.dc.angry.api.interfaces.platform;

/**
 * The callback object a Unity engine hands in (an AndroidJavaProxy): receives every call the SDK
 * makes on an engine object.
 */
public interface IUnityFunc {

    void invoke(long refId, String methodName, String[] args);
}
