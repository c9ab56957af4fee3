/*
 * Log writer contract: submit handles one record as a task, and cachedFiles iterates cached files
 * as (file, lines, fully read) batches.
 */
package com.dc.angry.inner.log.writer;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.arch.tuple.Tuple3;
import com.dc.angry.base.task.ITask;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public interface LogWriter <T extends IBackendLogService.AbsLogInfo> {
    <D>ITask<D> submit(T info);
    Iterator<Tuple3<File, List<String>, Boolean>> cachedFiles();
}
