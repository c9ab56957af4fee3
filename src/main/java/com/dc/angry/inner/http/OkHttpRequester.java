/*
 * Implements HttpRequester with one OkHttpClient per instance. Each call builds a request from the
 * URL, the headers and either a POST body or GET, then enqueues it.
 */
package com.dc.angry.inner.http;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpRequester implements HttpRequester {

  private OkHttpClient okHttpClient = new OkHttpClient();

  @Override
  public Call request(String url,
      Map<String,String> headers,
      String contentType,
      byte [] body,
      boolean isPost,
      Callback callback) {
    Request.Builder reqBuilder = new Request.Builder().url(url);
    // Headers must not be null. addHeader keeps repeated names instead of replacing them.
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      reqBuilder.addHeader(entry.getKey(), entry.getValue());
    }

    if (isPost) {
      // contentType and body are used only for POST.
      RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);
      reqBuilder.post(requestBody);
    } else {
      reqBuilder.get();
    }

    Request request = reqBuilder.build();
    Call call = okHttpClient.newCall(request);
    // enqueue returns at once and reports the outcome through the callback, and the returned Call
    // lets the caller cancel.
    call.enqueue(callback);
    return call;
  }
}
