package com.dc.angry.gateway.exception;

/**
 * A route failure: 909 no route data from approute/GetRegionRoute, 910 no route for the region.
 */
public class RouterException extends RuntimeException {

    private final int code;

    public RouterException(int code) {
        super("gateway route error: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
