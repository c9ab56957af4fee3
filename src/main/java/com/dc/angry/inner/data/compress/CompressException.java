package com.dc.angry.inner.data.compress;

/**
 * Raised by the compress handlers when compressing or decompressing fails. It carries either the
 * library's error text or the cause. Unchecked, so it also passes through callers of
 * ICompressHandler that do not declare it.
 */
public class CompressException extends RuntimeException {

    public CompressException(String message) {
        super(message);
    }

    public CompressException(Throwable cause) {
        super(cause);
    }
}
