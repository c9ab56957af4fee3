/*
 * Provides GZIP compression and decompression as an ICompressHandler, working entirely on
 * in-memory byte arrays. The public methods call static helpers and turn any Throwable into
 * CompressException.
 */
package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@ServiceProvider(extra = "GZIP", value = ICompressHandler.class)
public class GzipCompressor implements ICompressHandler {

  @Override
  public byte[] compress(byte[] source)
      throws CompressException {
    try {
      // compressGzip returns null instead of throwing when an IOException occurs, so a null result
      // can come back here.
      return GzipCompressor.compressGzip(source);
    } catch (Throwable e) {
      throw new CompressException(e);
    }
  }

  @Override
  public byte[] decompress(byte[] source)
      throws CompressException {
    try {
      return GzipCompressor.decompressGzip(source);
    } catch (Throwable e) {
      throw new CompressException(e);
    }
  }

  /**
   * gzip压缩
   */
  private static byte[] compressGzip(byte[] content) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(baos);
      gzip.write(content);
      // The stream must be closed before toByteArray, because closing writes the GZIP trailer;
      // reading earlier would give truncated output.
      gzip.close();
      byte[] encode = baos.toByteArray();
      baos.flush();
      baos.close();
      return encode;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * gzip解压
   */
  private static byte[] decompressGzip(byte[] encode) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayInputStream in = new ByteArrayInputStream(encode);
      GZIPInputStream ginzip = new GZIPInputStream(in);
      // The input is read in 256-byte chunks until read returns -1 at the end of the stream.
      byte[] buffer = new byte[256];
      int offset = -1;
      while ((offset = ginzip.read(buffer, 0, buffer.length)) > 0) {
        out.write(buffer, 0, offset);
      }
      ginzip.close();
      in.close();
      out.close();
      // ByteArrayOutputStream ignores close, so its bytes are still readable here.
      return out.toByteArray();
    } catch (IOException e) {
      // This CompressException is caught by decompress's Throwable handler and wrapped a second
      // time.
      throw new CompressException(e);
    }
  }
}
