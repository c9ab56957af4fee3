package com.dc.angry.api.interfaces.platform;

/**
 * The game engine as the SDK sees it: calls a method on an engine object.
 */
public interface IEnginePlatform {

    /**
     * Calls methodName on the engine object refId with arguments already converted to strings.
     */
    void invoke(long refId, String methodName, String[] args);
}
