/*
 * Reports business error-code logs: entries are written through a SyncLogWriter, reads are capped
 * at 60 and uploads get no extra ext fields beyond the base ones.
 */
package com.dc.angry.inner.log.backend

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.CodeLogInfo
import com.dc.angry.inner.log.writer.LogWriter
import com.dc.angry.inner.log.writer.SyncLogWriter

/**
 * 业务错误码的日志上报
 *
 *
 */
class CodeLogReporter : BaseLogReporter<CodeLogInfo>() {
    override fun getMaxReadCount(): Long {
        return 60
    }

    override fun getLogType(): String {
        return "type_code"
    }

    override fun getExtraJson(): JSONObject {
        return JSONObject()
    }

    override fun createStrategy(): LogWriter<CodeLogInfo> {
        return SyncLogWriter(this)
    }
}
