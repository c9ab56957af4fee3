/*
 * Sends each record to the backend through the reporter and falls back to the disk cache on
 * failure. submit chains three steps: a main-thread check for crash logs, the report call, and a
 * gateway success check. A failure in that chain goes to recordSendFailure, which writes the
 * record to the cache.
 */
package com.dc.angry.inner.log.writer;

import android.os.Looper;

import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.backend.LogReporter;
import com.dc.angry.inner.log.exception.StrategyException;
import com.dc.angry.utils.log.Agl;

public class RemoteLogWriter<T extends IBackendLogService.AbsLogInfo> extends CacheLogWriter<T> {
    public RemoteLogWriter(LogReporter<T> reporter) {
        super(reporter);
    }

    @Override
    public <D> ITask<D> submit(T info) {
        return Tasker.empty()
                .map(this::checkLogAllowed)
                .taskMap((o) -> sendLog(info, o))
                .map(respond -> (D) checkGatewayResult(respond))
                .doOnError((throwable) -> recordSendFailure(info, throwable))
                .toTask();
    }

    private Object checkLogAllowed(Object o) {
        Agl.d("java crash log thread = " + Thread.currentThread() + ",  cureent thread is main thread = " +
                (Looper.myLooper() == Looper.getMainLooper()));
        // Crash logs ("type_crash") are refused on the main thread by throwing StrategyException
        // before sendLog runs.
        if (store.getLogType().equals("type_crash") && (Looper.myLooper() == Looper.getMainLooper())) {
            throw new StrategyException("send log failed");
        }
        return null;
    }

    private ITask<IGatewayService.GatewayRespondInfo> sendLog(T info, Object o) {
        return store.reportData(store.getLogFileName(System.currentTimeMillis()), info);
    }

    /**
     * An unsuccessful gateway response becomes a StrategyException; on success the task's value is
     * null.
     */
    private static Object checkGatewayResult(IGatewayService.GatewayRespondInfo gatewayRespondInfo) {
        if (!gatewayRespondInfo.isSuccess()) {
            throw new StrategyException("send log failed");
        }
        return null;
    }

    /**
     * Caches the record through write and returns an error task that carries the original
     * throwable.
     */
    private ITask recordSendFailure(T info, Throwable throwable) {
        write(info);
        return Tasker.error(throwable);
    }
}
