/*
 * Adapts ZstdWrap's dictionary compression calls to ICompressHandler. Output comes back through a
 * one-slot array and status through a returned string, and both are turned into either a byte
 * array or a CompressException.
 */
package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angryframework.zstdwrap.ZstdWrap;

@ServiceProvider(extra = "ZSTD", value = ICompressHandler.class)
public class ZstdCompressor implements ICompressHandler {

  private ZstdWrap zstd;

  public ZstdCompressor() {
    zstd = new ZstdWrap();
  }

  @Override
  public byte[] compress(byte[] source)
      throws CompressException {
    try {
      // A one-element array used as an out parameter, filled by the ZstdWrap call.
      byte[][] results = new byte[1][];
      String errMsg = zstd.dictCompress(results, source);
      // an empty message means success
      if (errMsg == null || !errMsg.isEmpty()) {
        throw new CompressException(errMsg);
      }
      return results[0];
    } catch (CompressException e) {
      throw e;
    } catch (Throwable e) {
      throw new CompressException(e);
    }
  }

  @Override
  public byte[] decompress(byte[] source)
      throws CompressException {
    try {
      byte[][] results = new byte[1][];
      String errMsg = zstd.dictDecompress(results, source);
      if (errMsg == null || !errMsg.isEmpty()) {
        throw new CompressException(errMsg);
      }
      return results[0];
    } catch (CompressException e) {
      throw e;
    } catch (Throwable e) {
      throw new CompressException(e);
    }
  }
}
