package com.dc.angry.api.service.internal;

import com.dc.angry.api.interfaces.platform.IEnginePlatform;

/**
 * The engine's way in: calls methods of native objects by reference and method name, with string
 * arguments. Reference -1 is the preset that finds services by name.
 */
public interface ICrossService {

    /**
     * Calls methodName on the native object refId; args are converted to the method's parameter
     * types. Returns the result as a string (a JSON reference for interfaces), or null for void.
     */
    String invoke(long refId, String methodName, String[] args) throws Throwable;

    /**
     * Drops the native reference refId; -1 stays.
     */
    void unRef(long refId);

    /**
     * The engine that receives calls on engine objects.
     */
    void setEngine(IEnginePlatform engine);

    /**
     * The type name of the object behind refId, or "" if there is none.
     */
    String getObjNameByRef(long refId);
}
