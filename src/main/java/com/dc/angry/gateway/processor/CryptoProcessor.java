package com.dc.angry.gateway.processor;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dianchu.chaosgateway.MessageProtos;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyAgreement;

/**
 * A connector's data processor. Its handshake is an ECDH key exchange: genCPub() makes a key pair
 * and gives its public key (Gw-Cpub, Base64 of the X.509 encoding); setupSPub() takes the server's
 * (Gw-Spub, the same form) and keeps SHA-256 of the shared secret as the link's key. Bodies are
 * compressed and encrypted by the ICompressHandler and ICryptoHandler registered at path "net"
 * under the name of the message's compress and datahandle type.
 */
public class CryptoProcessor implements IDataProcessor {

    /* the curve of the key exchange, net_config "key_exchange_curve" */
    private String curve = "secp256r1";
    private KeyPair keyPair;
    private byte[] key;

    public void init(JSONObject netConfig) {
        String configured = netConfig == null ? null : netConfig.getString("key_exchange_curve");
        if (configured != null && !configured.isEmpty()) {
            curve = configured;
        }
    }

    /**
     * A new key pair for each handshake; the key of the last link is dropped.
     */
    public synchronized String genCPub() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(curve));
            keyPair = generator.generateKeyPair();
            key = null;
            return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("key exchange failed", e);
        }
    }

    /**
     * Throws if the server sent no key or one that does not agree with this side's pair.
     */
    public synchronized void setupSPub(String sPub) {
        if (sPub == null || sPub.isEmpty()) {
            throw new IllegalStateException("handshake reply without Gw-Spub");
        }
        if (keyPair == null) {
            throw new IllegalStateException("no client key pair");
        }
        try {
            PublicKey serverKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(sPub)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(serverKey, true);
            key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        } catch (Exception e) {
            throw new IllegalStateException("key exchange failed", e);
        }
    }

    public byte[] compress(MessageProtos.CompressType type, byte[] data) {
        ICompressHandler handler = compressHandler(type);
        try {
            return handler.compress(data);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decompress(MessageProtos.CompressType type, byte[] data) {
        ICompressHandler handler = compressHandler(type);
        try {
            return handler.decompress(data);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(MessageProtos.DataHandleType type, byte[] data) {
        ICryptoHandler handler = cryptoHandler(type);
        try {
            return handler.encrypt(key, data);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(MessageProtos.DataHandleType type, byte[] data) {
        ICryptoHandler handler = cryptoHandler(type);
        try {
            return handler.decrypt(key, data);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wipes the link's key and key pair; a new handshake makes new ones.
     */
    public synchronized void releaseEncryptRefer() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
        }
        key = null;
        keyPair = null;
    }

    private static ICompressHandler compressHandler(MessageProtos.CompressType type) {
        ICompressHandler handler = ServiceFinderProxy.findService("net", ICompressHandler.class, type.name());
        if (handler == null) {
            throw new IllegalStateException("no compress handler for " + type);
        }
        return handler;
    }

    private static ICryptoHandler cryptoHandler(MessageProtos.DataHandleType type) {
        ICryptoHandler handler = ServiceFinderProxy.findService("net", ICryptoHandler.class, type.name());
        if (handler == null) {
            throw new IllegalStateException("no crypto handler for " + type);
        }
        return handler;
    }
}
