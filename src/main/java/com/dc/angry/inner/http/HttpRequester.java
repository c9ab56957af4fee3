/*
 * Sends one asynchronous HTTP request through okhttp types, returning the Call so callers can
 * cancel it.
 */
package com.dc.angry.inner.http;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public interface HttpRequester {

  Call request(String url,
      Map<String,String> headers,
      String contentType,
      byte[] body, boolean isPost,
      Callback callback);

}
