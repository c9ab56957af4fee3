package com.dc.angry.inner.data.crypto;

import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The current data handling, AES_HANDLE: AES-GCM with the key agreed in the link's handshake.
 * Output is a random 12-byte IV followed by the cipher text and its 16-byte tag.
 */
@ServiceProvider(extra = "AES_HANDLE", value = ICryptoHandler.class)
public class CurrentCryptor implements ICryptoHandler {

    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    @Override
    public byte[] encrypt(byte[] key, byte[] source) {
        checkKey(key);
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(source);
            byte[] out = new byte[IV_BYTES + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_BYTES);
            System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Throws if the data is too short or fails its tag (wrong key or altered on the way).
     */
    @Override
    public byte[] decrypt(byte[] key, byte[] source) {
        checkKey(key);
        if (source.length < IV_BYTES) {
            throw new IllegalStateException("decrypt failed: data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, source, 0, IV_BYTES));
            return cipher.doFinal(source, IV_BYTES, source.length - IV_BYTES);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    private static void checkKey(byte[] key) {
        if (key == null) {
            throw new IllegalStateException("no key: the link has not done its handshake");
        }
    }
}
