package com.dc.angry.api.interfaces;

import com.dc.angry.base.apt.ano.ServiceDefine;

/**
 * Compresses and decompresses message bodies. Handlers live on path "net" and are told apart by
 * their extra (e.g. "NONE_COMPRESS", "GZIP", "ZSTD").
 */
@ServiceDefine(path = "net")
public interface ICompressHandler {

    /**
     * A failure is thrown as an unchecked exception (the handlers' CompressException).
     */
    byte[] compress(byte[] source);

    byte[] decompress(byte[] source);
}
