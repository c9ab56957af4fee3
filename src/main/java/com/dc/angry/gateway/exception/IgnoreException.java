package com.dc.angry.gateway.exception;

/**
 * Ends a connect chain early where nothing is left to do (link already up, route already fixed);
 * IgnoreRecoverFunc turns it into success.
 */
public class IgnoreException extends RuntimeException {

    public IgnoreException() {
        super("ignored");
    }
}
