package com.dc.angry.api.interfaces.gateway;

import com.dianchu.chaosgateway.MessageProtos;

/**
 * Prepares gateway message bodies: compression and encryption on the way out, decryption and
 * decompression on the way in, each chosen by the type carried in the message.
 */
public interface IDataProcessor {

    byte[] compress(MessageProtos.CompressType type, byte[] data);

    byte[] decompress(MessageProtos.CompressType type, byte[] data);

    byte[] encrypt(MessageProtos.DataHandleType type, byte[] data);

    byte[] decrypt(MessageProtos.DataHandleType type, byte[] data);
}
