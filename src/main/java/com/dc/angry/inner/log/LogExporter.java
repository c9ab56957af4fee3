package com.dc.angry.inner.log;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.base.arch.tuple.Tuple3;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.api.IDisposable;
import com.dc.angry.inner.log.backend.LogReporter;
import com.dc.angry.utils.log.Agl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the logs cached on this device. For each registered reporter, its writer's cached files
 * are read batch by batch and uploaded through the reporter (the gateway's "sdkerr" service); a
 * file is deleted once all of its batches were accepted. A failed upload stops that reporter's
 * export, and its files stay for the next start.
 */
public class LogExporter {
    private static final long UPLOAD_WAIT_SECONDS = 60;
    private final List<LogReporter<?>> reporters = new ArrayList<>();

    public void register(LogReporter<?> reporter) {
        reporters.add(reporter);
    }

    /**
     * Starts the export on a background thread; uploads wait for the gateway's replies.
     */
    public void prepare() {
        List<LogReporter<?>> toExport = new ArrayList<>(reporters);
        Thread thread = new Thread(() -> {
            for (LogReporter<?> reporter : toExport) {
                try {
                    export(reporter);
                } catch (Exception e) {
                    Agl.lm("LogExporter export " + reporter.getLogType() + " failed", e);
                }
            }
        }, "log-exporter");
        thread.setDaemon(true);
        thread.start();
    }

    private void export(LogReporter<?> reporter) throws InterruptedException {
        Iterator<Tuple3<File, List<String>, Boolean>> batches = reporter.getStrategy().cachedFiles();
        while (batches.hasNext()) {
            Tuple3<File, List<String>, Boolean> batch = batches.next();
            if (batch == null) {
                break;
            }
            File file = batch.item1;
            List<String> lines = batch.item2;
            if (!lines.isEmpty() && !upload(reporter, file, lines)) {
                Agl.d("log export stopped, upload failed: " + file.getName());
                return;
            }
            // The last batch of a file: every batch before it was accepted.
            if (batch.item3) {
                file.delete();
            }
        }
    }

    /**
     * Uploads one batch and waits for the reply, at most UPLOAD_WAIT_SECONDS. Cached lines are
     * JSON entries and go up as JSON values; a tombstone file's text goes up as it is.
     */
    private boolean upload(LogReporter<?> reporter, File file, List<String> lines) throws InterruptedException {
        Object[] data = new Object[lines.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = reporter.isTombstoneFile(file) ? lines.get(i) : toJson(lines.get(i));
        }
        AtomicBoolean success = new AtomicBoolean(false);
        CountDownLatch done = new CountDownLatch(1);
        reporter.reportData(file.getName(), data).await(new IAwait<IGatewayService.GatewayRespondInfo>() {
            @Override
            public void onSubscribe(IDisposable disposable) {
            }

            @Override
            public void onSuccess(IGatewayService.GatewayRespondInfo info) {
                success.set(info != null && info.isSuccess());
                done.countDown();
            }

            @Override
            public void onError(Throwable e) {
                Agl.lm("LogExporter upload failed", e);
                done.countDown();
            }
        });
        // A reply that never comes counts as a failed upload.
        return done.await(UPLOAD_WAIT_SECONDS, TimeUnit.SECONDS) && success.get();
    }

    private static Object toJson(String line) {
        try {
            return JSON.parse(line);
        } catch (Exception e) {
            return line;
        }
    }
}
