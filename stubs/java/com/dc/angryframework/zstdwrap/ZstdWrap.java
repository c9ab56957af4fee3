// Stands in for the product's native zstd wrapper (com.dc.angryframework.zstdwrap): compression
// and decompression hand on to com.github.luben:zstd-jni. Only the members ZstdCompressor calls.
// No shared dictionary is bundled, so "dict" calls write and read plain zstd frames.
package com.dc.angryframework.zstdwrap;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ZstdWrap {

    /**
     * Compresses source into results[0]. Returns "" on success, else the error text.
     */
    public String dictCompress(byte[][] results, byte[] source) {
        try {
            results[0] = Zstd.compress(source);
            return "";
        } catch (Throwable e) {
            return errorText(e);
        }
    }

    /**
     * Decompresses one or more zstd frames in source into results[0]. Returns "" on success,
     * else the error text.
     */
    public String dictDecompress(byte[][] results, byte[] source) {
        try (InputStream in = new ZstdInputStream(new ByteArrayInputStream(source))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            results[0] = out.toByteArray();
            return "";
        } catch (Throwable e) {
            return errorText(e);
        }
    }

    // Never empty: an empty text would read as success.
    private static String errorText(Throwable e) {
        String msg = e.getMessage();
        return msg == null || msg.isEmpty() ? e.getClass().getName() : msg;
    }
}
