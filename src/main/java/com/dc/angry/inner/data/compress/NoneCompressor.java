package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * The handler for data sent uncompressed: bytes pass through unchanged, in both directions.
 */
@ServiceProvider(extra = "NONE_COMPRESS", value = ICompressHandler.class)
public class NoneCompressor implements ICompressHandler {

    @Override
    public byte[] compress(byte[] source) {
        return source;
    }

    @Override
    public byte[] decompress(byte[] source) {
        return source;
    }
}
