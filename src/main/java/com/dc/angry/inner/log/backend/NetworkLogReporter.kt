package com.dc.angry.inner.log.backend

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.NetworkLogInfo
import com.dc.angry.inner.log.writer.LogWriter
import com.dc.angry.inner.log.writer.SyncLogWriter

/**
 * 网络异常的日志上报
 *
 *
 */
class NetworkLogReporter : BaseLogReporter<NetworkLogInfo>() {

    override fun getExtraJson(): JSONObject {
        return JSONObject()
    }

    /**
     * Written through a SyncLogWriter. Keeps the base max read count of Long.MAX_VALUE.
     */
    override fun createStrategy(): LogWriter<NetworkLogInfo> {
        return SyncLogWriter(this)
    }

    override fun getLogType(): String {
        return "type_network_broken"
    }

}
