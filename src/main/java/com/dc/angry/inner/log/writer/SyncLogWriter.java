/*
 * Writes each record straight to the local cache. submit wraps write in a task whose result is
 * always null.
 */
package com.dc.angry.inner.log.writer;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.backend.LogReporter;

public class SyncLogWriter<T extends IBackendLogService.AbsLogInfo> extends CacheLogWriter<T> {
    public SyncLogWriter(LogReporter<T> reporter) {
        super(reporter);
    }

    @Override
    public <D> ITask<D> submit(T info) {
        return Tasker.just(() -> (D) writeInfo(info)).toTask();
    }

    /**
     * Returns null, so the cast to D in submit yields null.
     */
    private Object writeInfo(T info) {
        write(info);
        return null;
    }
}
