package com.dc.angry.inner.log.backend

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.internal.IBackendLogService.AbsLogInfo
import com.dc.angry.base.task.ITask
import com.dc.angry.inner.log.writer.LogWriter
import java.io.File
import java.util.Date

/**
 * 日志上报接口
 */
interface LogReporter<T : AbsLogInfo> {
    /**
     * 获取日志写入策略
     */
    fun getStrategy(): LogWriter<T>

    /**
     * 设置日志写入策略
     */
    fun setStrategy(strategy: LogWriter<T>)


    /**
     * 获取日志类型：
     * 
     */
    fun getLogType(): String

    /**
     * 获取日志写入的最小频率
     */
    fun getMaxReadCount(): Long


    /**
     * 获取额外的日志文件列表
     */
    fun getExtraFiles(): Array<File>?
    /**
     * 获取额外的json信息
     */
    fun getExtraJson(): JSONObject

    /**
     * 日志处理 入口  调用后响应处理策略
     * [T] 日志准备信息
     * [D] 响应信息
     */
    fun <D> handle(data: T): ITask<D>

    /**
     * 写数据
     * [data] 日志数据
     */
    fun write(data: String)

    /**
     * 获取当前日期的eventLog
     *
     */
    fun readTodayLog(): List<String>

    /**
     * 获取指定日期的eventLog
     * [date] 日期
     */
    fun readLog(date: Date): List<String>


    /**
     * 删除
     *
     * @return `true`: 删除成功<br></br>`false`: 删除失败<br></br>
     */
    fun delete(): Boolean

    /**
     * 删除指定日期的日志
     * [date] 日期
     */

    fun deleteLog(date: Date): Boolean

    /**
     * 获取日期的文件名
     */
    fun getLogFileName(date: Long): String


    /**
     * 上报数据
     * [data] 待上报的数据
     *
     */
    fun reportData(
        file: String, vararg data: Any
    ): ITask<IGatewayService.GatewayRespondInfo>


    /**
     * 上传数据
     * [data] 待上传的数据
     */
    fun uploadLog(data: String, file: String): ITask<IGatewayService.GatewayRespondInfo>


    /**
     * True when the file name contains "tombstone" anywhere. The match is case-sensitive and
     * ignores the extension and directory.
     */
    fun isTombstoneFile(file: File): Boolean

}
