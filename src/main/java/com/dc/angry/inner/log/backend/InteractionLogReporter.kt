/*
 * Reports interaction errors: entries are written through a SyncLogWriter, reads are capped at 120
 * and uploads get no extra ext fields beyond the base ones.
 */
package com.dc.angry.inner.log.backend

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.InteractionLogInfo
import com.dc.angry.inner.log.writer.LogWriter
import com.dc.angry.inner.log.writer.SyncLogWriter

/**
 * 交互异常的日志上报
 *
 *
 */
class InteractionLogReporter : BaseLogReporter<InteractionLogInfo>() {
    override fun getMaxReadCount(): Long {
        return 120
    }

    override fun getLogType(): String {
        return "type_interaction"
    }

    override fun getExtraJson(): JSONObject {
        return JSONObject()
    }

    override fun createStrategy(): LogWriter<InteractionLogInfo> {
        return SyncLogWriter(this)
    }

}
