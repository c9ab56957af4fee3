package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.task.ITask;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP requests, downloads and CDN downloads.
 */
public interface INetService {

    /**
     * Sends a GET; a null request or an empty url fails with NET_HTTP_PARAMS_ERROR.
     */
    ITask<HttpReturnInfo> httpGet(HttpRequestInfo requestInfo);

    /**
     * Sends the request (a POST unless its method says otherwise); the content type comes from a
     * "contentType" or "content_type" header. A transport failure gives NET_REQUEST_FAILED.
     */
    ITask<HttpReturnInfo> httpPost(HttpRequestInfo requestInfo);

    /**
     * Downloads downloadPath to savePath/fileName. downloadCancelRef gets a getter of the
     * progress. Gives Try(true) on success, Try(false) with the DownloadError otherwise; invalid
     * info fails with NET_DOWNLOAD_PARAMS_ERROR.
     */
    ITask<Try<Boolean, DownloadError>> download(DownloadInfo downloadInfo, Action1<Func0<DownloadProgress>> downloadCancelRef);

    /**
     * As download, through the configured CDN signers in order, until one URL downloads.
     */
    ITask<Try<Boolean, DownloadError>> cdnDownload(DownloadInfo downloadInfo, Action1<Func0<DownloadProgress>> downloadCancelRef);

    boolean isCdnInReleaseEnv();

    class HttpRequestInfo {
        public String url;
        public String method = "POST";
        public Map<String, String> header = new HashMap<>();
        public String body = "";
    }

    /**
     * The response's body and the first value of each of its headers.
     */
    class HttpReturnInfo {
        public String body;
        public Map<String, String> header;

        public HttpReturnInfo() {
        }

        public HttpReturnInfo(String body, Map<String, String> header) {
            this.body = body;
            this.header = header;
        }
    }

    class DownloadInfo {
        /** The URL to download. */
        public String downloadPath;
        public String fileName;
        /** The directory the file is saved in. */
        public String savePath;

        public boolean paramValid() {
            return notEmpty(downloadPath) && notEmpty(fileName) && notEmpty(savePath);
        }

        private static boolean notEmpty(String s) {
            return s != null && !s.isEmpty();
        }
    }

    /**
     * Bytes downloaded so far and in all; (-1, -1) before a download reports.
     */
    class DownloadProgress {
        public long current;
        public long total;

        public DownloadProgress(long current, long total) {
            this.current = current;
            this.total = total;
        }
    }

    class DownloadError {
        public enum Reason {
            CANCEL,
            FAILED
        }

        public Reason reason;
        public String info;

        public DownloadError(Reason reason, String info) {
            this.reason = reason;
            this.info = info;
        }
    }

    class NetEx extends ServiceEx {
        public NetEx(NetExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), factory.code, pluginCode, info, cause);
        }
    }

    enum NetExFactory implements ServiceExFactory<NetEx> {
        NET_HTTP_PARAMS_ERROR(106001),
        NET_REQUEST_FAILED(106002),
        NET_DOWNLOAD_PARAMS_ERROR(106003);

        final int code;

        NetExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public NetEx create(Throwable cause, Integer pluginCode, String info) {
            return new NetEx(this, cause, pluginCode, info);
        }
    }
}
