/*
 * Discards submissions: submit returns null without writing, while cachedFiles still reads the
 * existing cache through the base class.
 */
package com.dc.angry.inner.log.writer;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.inner.log.backend.LogReporter;

public class DisabledLogWriter<T extends IBackendLogService.AbsLogInfo> extends CacheLogWriter<T> {
    DisabledLogWriter(LogReporter<T> reporter) {
        super(reporter);
    }

    @Override
    public <D> ITask<D> submit(T info) {
        return null;
    }
}
