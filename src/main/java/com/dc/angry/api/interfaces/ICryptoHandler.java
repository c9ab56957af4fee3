package com.dc.angry.api.interfaces;

import com.dc.angry.base.apt.ano.ServiceDefine;

/**
 * Encrypts and decrypts message bodies. Handlers live on path "net" and are told apart by their
 * extra. A handler is shared by every connection, so the key of the connection is passed in.
 */
@ServiceDefine(path = "net")
public interface ICryptoHandler {

    /**
     * A failure (e.g. no key yet, or data that fails its check) is thrown unchecked.
     */
    byte[] encrypt(byte[] key, byte[] source);

    byte[] decrypt(byte[] key, byte[] source);
}
