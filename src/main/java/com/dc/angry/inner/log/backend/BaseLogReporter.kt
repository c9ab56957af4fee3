/*
 * Shared base for the log reporters: it stores entries through a lazily built LogWriter, reads and
 * deletes one log file per type per day, and uploads log text through the gateway service. handle
 * passes each entry to the writer from getStrategy, which a subclass supplies through
 * createStrategy. uploadLog builds a JSON request body, compresses and Base64-encodes the payload
 * into it, then hands the request to IGatewayService.distribute. The package info, compress
 * handler and gateway service are looked up on first use and kept in fields for later calls.
 */
package com.dc.angry.inner.log.backend

import android.content.pm.PackageInfo
import android.os.Build
import android.util.Base64
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.ICompressHandler
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.internal.IBackendLogService.AbsLogInfo
import com.dc.angry.base.arch.func.Func0
import com.dc.angry.base.arch.func.Func1
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.inner.log.crash.NativeHandler
import com.dc.angry.inner.log.writer.LogWriter
import com.dc.angry.utils.common.CachePathUtils
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.common.FileIOUtils
import com.dc.angry.utils.common.Utils
import java.io.File
import java.util.ArrayList
import java.util.Date

/**
 * 日志基类
 *
 * 主要功能是定义日志的存储与上报方法。需要读取的子类自行决定
 *
 * [T] 日志数据
 */
abstract class BaseLogReporter<T : AbsLogInfo> : LogReporter<T> {
    /**
     * Created lazily by createStrategy on the first getStrategy call. After setStrategy, that
     * writer is returned and createStrategy is not called.
     */
    private var logStrategy: LogWriter<T>? = null
    /**
     * Filled by the first successful getPackageInfo in uploadLog; if that lookup throws it stays
     * null, so the next upload tries again.
     */
    private var packageInfo: PackageInfo? = null
    /**
     * Filled on first use by compressHandlerInstance and reused after that.
     */
    private var compressHandler: ICompressHandler? = null
    /**
     * Filled on first use by gatewayServiceInstance and reused after that.
     */
    private var gatewayService: IGatewayService? = null

    override fun getStrategy(): LogWriter<T> {
        if (logStrategy == null) {
            logStrategy = createStrategy()
        }
        return logStrategy!!
    }

    /**
     * The caller chooses the result type D; what the task actually carries depends on the writer's
     * submit.
     */
    override fun <D> handle(data: T): ITask<D> {
        return getStrategy().submit(data)
    }

    override fun setStrategy(strategy: LogWriter<T>) {
        logStrategy = strategy
    }

    override fun write(data: String) {
        // Hands the text to NativeHandler keyed by getLogType(); this method opens no file itself.
        NativeHandler.getInstance().write(getLogType(), data)
    }

    override fun readTodayLog(): List<String> {
        return readLog(Date())
    }

    override fun readLog(date: Date): List<String> {
        // Looks only in the normal log directory; a missing file gives an empty list, not an
        // error.
        val logFile = File(CachePathUtils.getLogDirPath(), getLogFileName(date.time))
        return if (logFile.exists()) {
            FileIOUtils.readFile2List(logFile)
        } else ArrayList()
    }

    override fun deleteLog(date: Date): Boolean {
        // Tries the log directory first, then the crash log directory under the same name; returns
        // false if neither file exists or the delete fails.
        var logFile = File(CachePathUtils.getLogDirPath(), getLogFileName(date.time))
        if (!logFile.exists()) {
            logFile = File(CachePathUtils.getCrashLogDirPath(), getLogFileName(date.time))
        }
        return logFile.exists() && logFile.delete()
    }

    override fun delete(): Boolean {
        return deleteLog(Date())
    }

    override fun getLogFileName(time: Long): String {
        // The type, SEPARATOR and the day as yyyy_MM_dd, so every time on the same day maps to the
        // same name, e.g. type_code followed by "-" and the day.
        return "${getLogType()}${SEPARATOR}${DateUtil.date(time, "yyyy_MM_dd")}"
    }

    override fun reportData(
        file: String, vararg data: Any
    ): ITask<IGatewayService.GatewayRespondInfo> {
        // Each vararg item becomes one element of a JSON array, and its string form is the upload
        // payload; with no items the payload is "[]".
        val dataList = JSONArray()
        data.forEach {
            dataList.add(it)
        }
        return uploadLog(dataList.toJSONString(), file)
    }

    override fun uploadLog(
        data: String,
        file: String
    ): ITask<IGatewayService.GatewayRespondInfo> {
        return Tasker.just(Func0<IGatewayService.GatewayRequestInfo> {
            // The true argument keeps insertion order, so the fields are serialized in the order
            // they are put below.
            val bodyJson = JSONObject(true)
            bodyJson["act_id"] = "1403"
            bodyJson["log_type"] = getLogType()
            bodyJson["device_id"] = DeviceUtil.getDeviceId()
            bodyJson["device_type"] = Build.MODEL
            bodyJson["device_os"] = "Android"
            bodyJson["os_version_code"] = Build.VERSION.SDK_INT
            bodyJson["os_version_name"] = Build.VERSION.RELEASE
            //  将堆栈信息压缩成 字符串
            bodyJson["stack_info"] = compressToBase64(data)

            // A failure here only drops the app fields; the body is still built and the request
            // still sent.
            try {
                val pkgName = Utils.getApp().packageName
                if (null == packageInfo) {
                    packageInfo = Utils.getApp().packageManager.getPackageInfo(pkgName, 0)
                }
                bodyJson["app_pkg_name"] = pkgName
                bodyJson["app_version_code"] = packageInfo?.versionCode
                bodyJson["app_version_name"] = packageInfo?.versionName
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //  扩展字段
            val jsonObject = getExtraJson()
            // These three keys are set after getExtraJson, so they overwrite any key of the same
            // name a subclass returned.
            jsonObject["send_time"] = DateUtil.date("yyyy-MM-dd'T'HH:mm:ssZ")
            jsonObject["file_date"] = file
            jsonObject["sdk_version"] = "1.7.2_Alpha3"
            bodyJson["ext"] = jsonObject
            IGatewayService.GatewayRequestInfo().also {
                it.body = bodyJson.toJSONString()
                it.servicePath = "sdkerr"
            }
        }).taskMap(object : Func1<ITask<IGatewayService.GatewayRespondInfo>, IGatewayService.GatewayRequestInfo> {
            override fun call(info: IGatewayService.GatewayRequestInfo): ITask<IGatewayService.GatewayRespondInfo> {
                // The gateway is resolved on first use, and its distribute task becomes the task
                // uploadLog returns.
                return gatewayServiceInstance.distribute(info)
            }
        }).toTask()

    }

    private fun compressToBase64(data: String): String {
        // The string is encoded with the platform default charset; Base64.DEFAULT inserts line
        // breaks, which stay in the result.
        val compress = compressHandlerInstance.compress(data.toByteArray())
        val encode = Base64.encode(compress, Base64.DEFAULT)
        return String(encode)
    }

    private val compressHandlerInstance: ICompressHandler
        get() {
            if (compressHandler == null) {
                // Looked up once with the "net" and "GZIP" arguments and reused for every
                // compression.
                compressHandler = ServiceFinderProxy
                    .findService("net", ICompressHandler::class.java, "GZIP")
            }
            return compressHandler!!

        }

    private val gatewayServiceInstance: IGatewayService
        get() {
            if (gatewayService == null) {
                gatewayService = ServiceFinderProxy.findService(IGatewayService::class.java)
            }
            return gatewayService!!
        }

    override fun isTombstoneFile(file: File): Boolean {
        // Matches a name that contains "tombstone" anywhere, not only as a prefix.
        return file.name.contains(tombstoneTag)
    }

    protected abstract fun createStrategy(): LogWriter<T>

    /**
     * Defaults: no extra files, and a max read count of Long.MAX_VALUE unless a subclass overrides
     * it.
     */
    override fun getExtraFiles(): Array<File>? {
        return null
    }

    override fun getMaxReadCount(): Long {
        return Long.MAX_VALUE
    }


    companion object{
        const val SEPARATOR = "-"
        const val tombstoneTag = "tombstone"
    }
}
