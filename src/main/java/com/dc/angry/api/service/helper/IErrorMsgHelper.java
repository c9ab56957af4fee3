package com.dc.angry.api.service.helper;

/**
 * Holds the localized error messages of the SDK.
 */
public interface IErrorMsgHelper {

    /**
     * Loads the messages for the given engine language, e.g. after the engine changed it.
     */
    void load(String language);
}
