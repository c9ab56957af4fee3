package com.dc.angry.gateway.exception;

/**
 * A failed connect or handshake (907 connect timeout, 912 handshake timeout). TcpConnector retries
 * it up to tcp_config.retry_time times and reports its code inside SG_GATEWAY_DISCONNECT.
 */
public class ConnectException extends RuntimeException {

    private final int code;

    public ConnectException(int code) {
        super("gateway connect failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
