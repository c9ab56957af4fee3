package com.dc.angry.inner.log.exception;

/**
 * Thrown inside a log writer's chain when a log may not or could not be sent; the writer then
 * keeps the entry in the local cache.
 */
public class StrategyException extends RuntimeException {
    public StrategyException(String message) {
        super(message);
    }
}
