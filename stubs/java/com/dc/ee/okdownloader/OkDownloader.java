/*
 * Stand-in for the OkDownloader library (com.dc.ee.okdownloader), the file downloader that
 * inner/service/external/NetDownloader.kt calls. It downloads for real over okhttp3: the file is
 * written to "<savePath>/<fileName>.tmp" and renamed to "<savePath>/<fileName>" once complete,
 * progress is reported while bytes arrive, and the returned handle cancels the download.
 */
package com.dc.ee.okdownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkDownloader {
    private static final long PROGRESS_INTERVAL_MS = 50;
    private static volatile OkDownloader instance;

    private final OkHttpClient client = new OkHttpClient();

    private OkDownloader() {
    }

    public static OkDownloader get() {
        if (instance == null) {
            synchronized (OkDownloader.class) {
                if (instance == null) {
                    instance = new OkDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Starts downloading url into savePath/fileName, reading bufferSize bytes at a time. The
     * listener gets progress calls and then exactly one of onDownloadSuccess (with the file's
     * path) or onDownloadFailed.
     */
    public OnDownloadCancel download(String savePath, String fileName, String url, int bufferSize,
            OnDownloadListener listener) {
        Download download = new Download(savePath, fileName, bufferSize, listener);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            download.fail(new DownloadEx(DownloadEx.FailedReason.URL_INVALID, "invalid url: " + url, e));
            return download::cancel;
        }
        download.start(client.newCall(request));
        return download::cancel;
    }

    private static class Download implements Callback {
        private final File target;
        private final File temp;
        private final int bufferSize;
        private final OnDownloadListener listener;
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private volatile boolean cancelled = false;
        private volatile Call call;

        Download(String savePath, String fileName, int bufferSize, OnDownloadListener listener) {
            this.target = new File(savePath, fileName);
            this.temp = new File(savePath, fileName + ".tmp");
            this.bufferSize = bufferSize > 0 ? bufferSize : 4096;
            this.listener = listener;
        }

        void start(Call call) {
            this.call = call;
            call.enqueue(this);
        }

        void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
            fail(new DownloadEx(DownloadEx.FailedReason.DOWNLOAD_CANCELLED, "download cancelled", null));
        }

        @Override
        public void onFailure(Call call, IOException e) {
            failWith(DownloadEx.FailedReason.NETWORK_ERROR, "request failed: " + e.getMessage(), e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            try (ResponseBody body = response.body()) {
                if (!response.isSuccessful() || body == null) {
                    failWith(DownloadEx.FailedReason.HTTP_ERROR, "http status " + response.code(), null);
                    return;
                }
                File dir = target.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    failWith(DownloadEx.FailedReason.FILE_ERROR, "cannot create " + dir, null);
                    return;
                }
                long total = body.contentLength();
                long current = 0;
                long lastReport = 0;
                byte[] buffer = new byte[bufferSize];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        current += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            listener.onDownloading(current, total);
                        }
                    }
                } catch (IOException e) {
                    temp.delete();
                    failWith(DownloadEx.FailedReason.NETWORK_ERROR, "read failed: " + e.getMessage(), e);
                    return;
                }
                if (cancelled) {
                    temp.delete();
                    return;
                }
                listener.onDownloading(current, total);
                if (target.exists()) {
                    target.delete();
                }
                if (!temp.renameTo(target)) {
                    temp.delete();
                    failWith(DownloadEx.FailedReason.FILE_ERROR, "cannot write " + target, null);
                    return;
                }
                if (finished.compareAndSet(false, true)) {
                    listener.onDownloadSuccess(target.getAbsolutePath());
                }
            }
        }

        /**
         * A failure after cancel() is reported as the cancel.
         */
        private void failWith(DownloadEx.FailedReason reason, String message, Throwable cause) {
            if (cancelled) {
                return;
            }
            fail(new DownloadEx(reason, message, cause));
        }

        void fail(DownloadEx ex) {
            if (finished.compareAndSet(false, true)) {
                listener.onDownloadFailed(ex);
            }
        }
    }

    public interface OnDownloadListener {
        /**
         * @param path the downloaded file
         */
        void onDownloadSuccess(String path);

        /**
         * @param current bytes received so far
         * @param total   the length of the file, or -1 when the server does not say
         */
        void onDownloading(long current, long total);

        void onDownloadFailed(DownloadEx downloadEx);
    }

    public interface OnDownloadCancel {
        void cancel();
    }

    public static class DownloadEx extends Exception {
        public enum FailedReason {
            URL_INVALID,
            NETWORK_ERROR,
            HTTP_ERROR,
            FILE_ERROR,
            DOWNLOAD_CANCELLED
        }

        private final FailedReason reason;

        public DownloadEx(FailedReason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public FailedReason getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return "DownloadEx{reason=" + reason + ", message=" + getMessage() + "}";
        }
    }
}
