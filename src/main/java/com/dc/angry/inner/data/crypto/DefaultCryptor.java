package com.dc.angry.inner.data.crypto;

import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * The default data handling, NONE_HANDLE: bodies go as they are, with or without a key.
 */
@ServiceProvider(extra = "NONE_HANDLE", value = ICryptoHandler.class)
public class DefaultCryptor implements ICryptoHandler {

    @Override
    public byte[] encrypt(byte[] key, byte[] source) {
        return source;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] source) {
        return source;
    }
}
