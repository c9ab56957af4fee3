/*
 * Exposes HTTP requests and file downloads as ITask values, and builds an ordered list of CDN URL
 * signers from configuration. onLoad reads the cdn_configs object and fills cdnProviders and
 * releaseEnv; cdnDownload later hands an iterator over those signers to
 * NetDownloader.downloadChain. httpGet rewrites the request method and delegates to httpPost,
 * which sends the request through OkHttpRequester and completes the task from the OkHttp callback.
 * Both download methods follow one pattern: progress lives in an AtomicReference handed out as a
 * getter, and the downloader's cancel action is captured and registered through d.action.
 */
package com.dc.angry.inner.service.external;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.cdn.UrlSigner;
import com.dc.angry.inner.cdn.signer.AuthUrlSigner;
import com.dc.angry.inner.cdn.signer.CloudFrontSigner;
import com.dc.angry.inner.cdn.signer.Md5TokenSigner;
import com.dc.angry.inner.cdn.bean.ProviderBean;
import com.dc.angry.inner.http.HttpRequester;
import com.dc.angry.inner.http.OkHttpRequester;
import com.dc.angry.utils.log.Agl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

@ServiceProvider(INetService.class)
public class NetServiceImpl implements INetService {



    /**
     * Keys read from the cdn_configs object: sort_list gives the order, providers holds one
     * ProviderBean per name, and cdn_release_env gives the flag.
     */
    private static final String cdnReleaseEnvKey = "cdn_release_env";
    private static final String cdnConfigsKey = "cdn_configs";
    private static final String sortListKey = "sort_list";
    private static final String providersKey = "providers";

    private static final String aliyunName = "aliyun";

    private static final String awsName = "aws";

    private static final String ucloudName = "ucloud";

    /**
     * Maps provider names from configuration to signer constructors; a name in sort_list that has
     * no entry here is skipped silently by onLoad, even when providers describes it.
     */
    private final Map<String, Func1<UrlSigner, ProviderBean>> providerFactories = new HashMap<String, Func1<UrlSigner, ProviderBean>>() {{
        put(aliyunName, AuthUrlSigner::new);
        put(awsName, CloudFrontSigner::new);
        put(ucloudName, Md5TokenSigner::new);
    }};

    /**
     * Filled by onLoad in sort_list order, and cdnDownload passes an iterator over it to
     * downloadChain, so sort_list order is the order the chain receives signers; it stays empty if
     * onLoad never runs.
     */
    private List<UrlSigner>cdnProviders;

    /**
     * Stays false until onLoad reads cdn_release_env.
     */
    private boolean releaseEnv = false;

    public NetServiceImpl() {
        this.httpClient = new OkHttpRequester();
        cdnProviders = new ArrayList<>();
    }

    private HttpRequester httpClient;

    /**
     * Appends to cdnProviders without clearing it. Example: with sort_list ["aws","aliyun","x"]
     * and providers holding aws and aliyun, the list becomes [CloudFrontSigner, AuthUrlSigner] and
     * "x" is dropped.
     */
    void onLoad(@ConfigName(cdnConfigsKey) JSONObject config) {
        JSONArray sortList = config.getJSONArray(sortListKey);
        JSONObject providers = config.getJSONObject(providersKey);
        for (int i = 0; i < sortList.size(); i++) {
            String providerKey = sortList.getString(i);
            if (providers.containsKey(providerKey)) {
                ProviderBean providerBean = providers.getObject(providerKey, ProviderBean.class);
                if (providerFactories.containsKey(providerKey)) {
                    cdnProviders.add(
                            providerFactories
                                    .get(providerKey)
                                    .call(providerBean)
                    );
                }
            }
        }
        releaseEnv = config.getBoolean(cdnReleaseEnvKey);
    }

    @Override
    public ITask<HttpReturnInfo> httpGet(HttpRequestInfo requestInfo) {
        // httpPost sends postflag true only when method is exactly "POST", so forcing "GET" here
        // makes the same path issue a non-POST request. A null request reaches httpPost's check.
        if (requestInfo != null) {
            requestInfo.method = "GET";
        }
        return httpPost(requestInfo);
    }

    @Override
    public ITask<HttpReturnInfo> httpPost(HttpRequestInfo requestInfo) {
        // Bad input yields an already-failed task instead of an exception, so callers always get a
        // task back.
        if(requestInfo == null || TextUtils.isEmpty(requestInfo.url)) {
            return Tasker.error(NetExFactory.NET_HTTP_PARAMS_ERROR.create());
        }

        return Tasker.empty()
                .<HttpReturnInfo>hookMap(((o, await, d) -> {
                    // Stays empty unless a header key matches "contentType" or "content_type"
                    // ignoring case; the first match wins and also stays in the header map that is
                    // sent.
                    String contentType = "";
                    if (requestInfo.header != null) {
                        for (Map.Entry<String, String> item : requestInfo.header.entrySet()) {
                            if("contentType".equalsIgnoreCase(item.getKey()) || "content_type".equalsIgnoreCase(item.getKey())) {
                                contentType = item.getValue();
                                break;
                            }
                        }
                    } else {
                        // Creates the map on the caller's object, so the passed requestInfo is
                        // changed by this call.
                        requestInfo.header = new HashMap<>();
                    }
                    // The match is exact and case-sensitive, so a method of "post" is sent as a
                    // non-POST request.
                    boolean postflag = "POST".equals(requestInfo.method);
                    Agl.lm("request params = " + requestInfo.body);
                    // The object returned by request has its cancel method passed to d.action,
                    // which ties the in-flight call to this task.
                    d.action(httpClient.request(requestInfo.url, requestInfo.header,
                            contentType,
                            requestInfo.body.getBytes(), postflag,
                            new Callback() {
                                @Override
                                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                    // Network-level failures drop the IOException and always
                                    // surface as NET_REQUEST_FAILED.
                                    await.onError(
                                            NetExFactory.NET_REQUEST_FAILED.create()
                                    );
                                }

                                @Override
                                public void onResponse(@NotNull Call call, @NotNull Response response) {
                                    try {
                                        // A missing body becomes an empty string rather than a
                                        // failure.
                                        String returnData = response.body() != null ? response.body().string() : "";
                                        Agl.lm("url = " + requestInfo.url + " response = " + returnData);

                                        Map<String, String> resHeaders = new HashMap<>();
                                        // Keeps only the first value of each header name, so a
                                        // response with two Set-Cookie lines reports just the
                                        // first.
                                        for (Map.Entry<String, List<String>> item : response.headers().toMultimap().entrySet()) {
                                            resHeaders.put(item.getKey(), item.getValue().get(0));
                                        }
                                        // The status code is never checked, so error responses
                                        // also succeed and carry their body.
                                        await.onSuccess(
                                                new HttpReturnInfo(
                                                        returnData,
                                                        resHeaders
                                                )
                                        );
                                    } catch (Exception e) {
                                        // Any exception while reading the body or headers maps to
                                        // the same error as a network failure.
                                        await.onError(NetExFactory.NET_REQUEST_FAILED.create());
                                    }
                                }
                            })::cancel);
                })).toTask();
    }

    @Override
    public ITask<Try<Boolean, DownloadError>> download(DownloadInfo downloadInfo, Action1<Func0<DownloadProgress>> downloadCancelRef) {

        if( downloadInfo == null || !downloadInfo.paramValid()) {
            return Tasker.error(NetExFactory.NET_DOWNLOAD_PARAMS_ERROR.create());
        }

        return Tasker.empty()
                .<Try<Boolean, DownloadError>>hookMap((o, await, d) -> {
                    // Reports (-1, -1) until the downloader's first progress callback replaces it.
                    AtomicReference<DownloadProgress> downloadProgress = new AtomicReference<>(new DownloadProgress(-1L, -1L));
                    Func0<DownloadProgress> progressGetter = downloadProgress::get;
                    // The downloader fills this through cancelRef::set; it may still be null when
                    // the disposal action runs, hence the null check below.
                    AtomicReference<Action0> cancelRef = new AtomicReference<>();

                    // await is passed on, so the downloader's result completes this task directly.
                    NetDownloader.download(
                            downloadInfo,
                            cancelRef::set,
                            downloadProgress::set)
                            .await(await);

                    // The caller receives a getter, not a snapshot, so each call returns the
                    // latest progress that the downloader has stored.
                    if(downloadCancelRef != null) {
                        downloadCancelRef.call(progressGetter);
                    }
                    d.action(() -> {
                        Action0 cancelFunc = cancelRef.get();
                        if(cancelFunc != null) {
                            cancelFunc.call();
                        }
                    });
                }).toTask();
    }

    @Override
    public ITask<Try<Boolean, DownloadError>> cdnDownload(DownloadInfo downloadInfo, Action1<Func0<DownloadProgress>> downloadCancelRef) {

        if( downloadInfo == null || !downloadInfo.paramValid()) {
            return Tasker.error(NetExFactory.NET_DOWNLOAD_PARAMS_ERROR.create());
        }

        // Same flow as download, but the chain receives the configured signers in cdnProviders
        // order.
        return Tasker.empty().<Try<Boolean, DownloadError>>hookMap((o, await, d) -> {
            AtomicReference<Action0> cancelRef = new AtomicReference<>();
            AtomicReference<DownloadProgress> downloadProgress = new AtomicReference<>(new DownloadProgress(-1L, -1L));
            Func0<DownloadProgress> progressGetter = downloadProgress::get;

            NetDownloader
                    .downloadChain(
                            cdnProviders.iterator(),
                            downloadInfo,
                            cancelRef::set,
                            downloadProgress::set
                    ).await(await);

            if(downloadCancelRef != null) {
                downloadCancelRef.call(progressGetter);
            }
            d.action(() -> {
                Action0 cancelFunc = cancelRef.get();
                if(cancelFunc != null) {
                    cancelFunc.call();
                }
            });
        }).toTask();
    }

    @Override
    public boolean isCdnInReleaseEnv() {
        // Reflects the cdn_release_env value from the last onLoad, or false before it.
        return releaseEnv;
    }

}
