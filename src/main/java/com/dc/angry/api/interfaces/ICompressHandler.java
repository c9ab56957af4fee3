package com.dc.angry.api.interfaces;

import com.dc.angry.base.apt.ano.ServiceDefine;

/**
 * Compresses and decompresses message bodies. Handlers live on path "net" and are told apart by
 * their extra (e.g. "NONE_COMPRESS", "GZIP", "ZSTD").
 */
@ServiceDefine(path = "net")
public interface ICompressHandler {

    /**
     * Any failure is thrown; implementations throw their own compress exception.
     */
    byte[] compress(byte[] source) throws Exception;

    byte[] decompress(byte[] source) throws Exception;
}
