/*
 * Reports crash logs: entries are submitted to a RemoteLogWriter, and each upload's ext gains a
 * device_info text listing the fields declared on Build, one "name = value" per line. Crash files
 * from CrashFileUtils are returned as the extra files, and the base read limit of Long.MAX_VALUE
 * is kept.
 */
package com.dc.angry.inner.log.backend

import android.os.Build
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.CrashLogInfo
import com.dc.angry.inner.log.crash.CrashFileUtils
import com.dc.angry.inner.log.writer.LogWriter
import com.dc.angry.inner.log.writer.RemoteLogWriter
import com.dc.angry.base.task.ITask
import java.io.File

class CrashLogReporter:BaseLogReporter<CrashLogInfo>() {
    override fun <D> handle(data: CrashLogInfo): ITask<D> {
        return getStrategy().submit(data)
    }


    override fun createStrategy(): LogWriter<CrashLogInfo> {
        return RemoteLogWriter(this)
    }

    override fun getLogType(): String {
        return "type_crash"
    }

    override fun getExtraJson(): JSONObject {
        return JSONObject().apply {
            put("device_info",getDeviceInfo())
        }
    }

    private fun getDeviceInfo(): String {
        // declaredFields includes private fields; field[null] reads each one as a static, and a
        // field that throws, such as one whose value is null, is skipped after its stack trace is
        // printed.
        val fields = Build::class.java.declaredFields
        val buffer = StringBuilder()
        for (field in fields) {
            try {
                field.isAccessible = true
                val value = field[null].toString()
                buffer.append(field.name).append(" = ")
                    .append(value).append("\n")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return buffer.toString()
    }

    override fun getExtraFiles(): Array<File>? {
        return CrashFileUtils.crashFiles
    }
}
