package com.dc.angry.inner.log.backend

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.NetworkContextLogInfo
import com.dc.angry.inner.log.writer.LogWriter
import com.dc.angry.inner.log.writer.RemoteLogWriter

/**
 * 网络上下文的日志上报
 *
 *
 */
class NetworkContextLogReporter : BaseLogReporter<NetworkContextLogInfo>() {

    override fun getExtraJson(): JSONObject {
        return JSONObject()
    }

    /**
     * Written through a RemoteLogWriter, as crash logs are. Keeps the base max read count.
     */
    override fun createStrategy(): LogWriter<NetworkContextLogInfo> {
        return RemoteLogWriter(this)
    }

    override fun getLogType(): String {
        return "type_network_context"
    }

}
