/*
 * Drives a push channel over the shared gateway: connect and disConnect send one-way requests
 * through the gateway service, and replies arrive separately through handlePushRespond.
 * setEngineConnectData must be called before either request, because every request body merges
 * that data and building the request throws without it. pushConnected becomes true only when a
 * reply carries ActId 30000. It is cleared by a Gw-Code other than 1, by a gateway disconnect once
 * monitorNetworkStatus has run, or by a completed disconnect. tcpMonitor hears connect and
 * disconnect events, pushDataMonitor gets the info of other successful replies, and the latest
 * ReCode is resent on the next connect.
 */
package com.dc.angry.plugin_push.connector

import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor
import com.dc.angry.api.interfaces.gateway.ITcpMonitor
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.external.IGatewayService.GatewayRequestInfo
import com.dc.angry.api.service.external.IGatewayService.GatewayRespondInfo
import com.dc.angry.api.service.internal.IGatewayInnerService
import com.dc.angry.api.service.internal.IUserService
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.base.arch.func.Func0
import com.dc.angry.base.arch.func.Func1
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_push.api.IPushConnector
import com.dc.angry.plugin_push.api.IPushDataHandler
import com.dc.angry.plugin_push.api.IPushDataMonitor
import com.dc.angry.plugin_push.exception.PushException
import com.dc.angry.utils.common.EmptyUtil
import com.dc.angry.utils.log.Agl
import com.dianchu.chaosgateway.MessageProtos

import kotlin.Unit

class PushConnectorImpl : IPushConnector, IPushDataHandler {

    /**
     * Merged into every request body; null means not yet set or cleared after a disconnect.
     */
    private var engineConnectData: JSONObject? = null
    private var tcpMonitor: ITcpMonitor? = null
    private var pushDataMonitor: IPushDataMonitor? = null
    /**
     * Set true only by the ActId 30000 acknowledgement in handlePushRespond; the network listener
     * acts only while it is true.
     */
    private var pushConnected: Boolean = false
    /**
     * Last ReCode received in a reply; sent in the next connect request when not empty.
     */
    private var reCode = ""

    override fun setEngineConnectData(data: JSONObject) {
        engineConnectData = data
    }

    override fun setPushDataMonitor(dataMonitor: IPushDataMonitor) {
        pushDataMonitor = dataMonitor
    }

    override fun monitorNetworkStatus() {
        // Gateway drops that happen before the push handshake completes are ignored, because
        // handleDisconnect runs only while pushConnected is true.
        ServiceFinderProxy.findService(IGatewayInnerService::class.java).registerGatewayMonitor(object : IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
            override fun onDisconnected() {
                if (pushConnected) {
                    handleDisconnect()
                }
            }
        })
    }

    private fun findGatewayService(): IGatewayService {
        return ServiceFinderProxy.findService(IGatewayService::class.java)
    }

    private fun findGatewayInnerService(): IGatewayInnerService {
        return ServiceFinderProxy.findService(IGatewayInnerService::class.java)
    }

    private fun findUserService(): IUserService {
        return ServiceFinderProxy.findService(IUserService::class.java)
    }

    /**
     * Builds the request, sends it through the gateway and maps the reply to Unit. Connection
     * success is reported later through handlePushRespond, not by this task. On failure,
     * tcpMonitor hears a disconnect and the error is passed on.
     */
    override fun connect(): ITask<Unit> {
        return Tasker.just(Func0 { createConnectRequest() })
            .taskMap(Func1 { distributeRequest(it as GatewayRequestInfo) })
            .map(GatewayRespondConsumer.instance)
            .doOnError(Func1 { handleConnectError(it as Throwable) })
            .toTask()
    }

    /**
     * ReCode is added first, and buildRequestInfo then adds the fixed fields and the engine data.
     */
    private fun createConnectRequest(): GatewayRequestInfo {
        val requestData = JSONObject()
        if (!TextUtils.isEmpty(reCode)) {
            requestData["ReCode"] = reCode
        }
        val requestInfo = buildRequestInfo(requestData)
        requestInfo.header["Gw-Plugin"] = "push"
        return requestInfo
    }

    private fun buildRequestInfo(requestData: JSONObject): GatewayRequestInfo {
        val engineConnectData = this.engineConnectData ?: throw PushException("push connect data error!")
        val requestInfo = GatewayRequestInfo()
        var appId = findGatewayInnerService().getDefaultRegionId()
        // An empty or null region id becomes "0". A non-numeric id makes toInt() throw.
        if (TextUtils.isEmpty(appId)) {
            appId = "0"
        }
        // handlePushRespond looks for this same ActId inside a reply's info to recognise the
        // connect acknowledgement.
        requestData["ActId"] = 30000
        requestData["AppId"] = appId!!.toInt()
        requestData["Jwt"] = findUserService().sessionToken
        // Merged last, so any engine data key named ActId, AppId, Jwt or ReCode replaces the value
        // set above.
        requestData += engineConnectData
        requestInfo.header["Push-Ver"] = "v1"
        requestInfo.setBody(requestData.toJSONString())
        // Connection state is never taken from the distribute result; only handlePushRespond
        // changes it.
        requestInfo.isOneWay = true
        return requestInfo
    }

    private fun distributeRequest(request: GatewayRequestInfo): ITask<GatewayRespondInfo> {
        return findGatewayService().distribute(request)
    }

    /**
     * Notifies tcpMonitor without touching pushConnected, then returns the error so the caller's
     * task still fails.
     */
    private fun handleConnectError(e: Throwable): ITask<Unit> {
        tcpMonitor?.onDisconnected()
        return Tasker.error(e)
    }

    override fun disConnect() {
        // Returns early only when push is not connected and no engine data is set; otherwise a
        // push-close request is sent and state is cleared once the reply arrives.
        if (!pushConnected && engineConnectData == null) {
            return
        }
        Tasker.just(Func0 { createDisconnectRequest() })
            .taskMap(Func1 { distributeRequest(it as GatewayRequestInfo) })
            .await(Action1 { clearEngineData(it as GatewayRespondInfo) })
    }

    private fun createDisconnectRequest(): GatewayRequestInfo {
        // Same body as a connect but without ReCode, tagged push-close instead of push.
        val requestInfo = buildRequestInfo(JSONObject())
        requestInfo.header["Gw-Plugin"] = "push-close"
        return requestInfo
    }

    private fun clearEngineData(respondInfo: GatewayRespondInfo) {
        // A later connect needs setEngineConnectData again, and its ack is heard as a connect.
        engineConnectData = null
        pushConnected = false
    }

    override fun registerMonitor(monitor: ITcpMonitor) {
        tcpMonitor = monitor
    }

    override fun removeMonitor() {
        tcpMonitor = null
    }

    /**
     * Shared by the network listener and a failing Gw-Code. Clearing pushConnected lets the next
     * ActId 30000 reply count as a new connect.
     */
    private fun handleDisconnect() {
        tcpMonitor?.onDisconnected()
        Agl.lm("--推送--断开--连接--")
        pushConnected = false
    }

    override fun isPushConnected(): Boolean {
        return pushConnected
    }

    override fun handlePushRespond(msg: MessageProtos.Message) {
        try {
            // A missing Gw-Code defaults to 302, so any code but 1 means disconnect; a non-numeric
            // code throws and reaches the catch.
            val code = msg.metadataMap["Gw-Code"]?.toInt() ?: 302
            Agl.d("---推送的message: \n$msg")
            if (code != 1) {
                handleDisconnect()
                return
            }
            // An empty body ends handling without changing any state.
            if (EmptyUtil.isEmpty(msg.body.toByteArray())) {
                return
            }
            val processor = findGatewayInnerService().getDefaultDataProcessor()
            // Decrypts and then decompresses with the message's own flags; the result is parsed as
            // JSON with code, info and ReCode fields.
            val body = processor.decrypt(msg.datahandle, msg.body.toByteArray())
                .run {
                    processor.decompress(msg.compress, this)
                }
            Agl.d("body:" + String(body))
            val respond = JSON.parseObject(String(body))
            val respondCode = respond.getIntValue("code")
            val info = respond.getJSONObject("info")
            val reCode = respond.getString("ReCode")
            // Replies with a non-zero code are dropped before their ReCode is stored.
            if (respondCode != 0) {
                Agl.d("推送返回码异常")
                return
            }
            // Example: {code:0, info:{ActId:30000}} while not connected sets pushConnected to true
            // and tells tcpMonitor; this reply is not forwarded to pushDataMonitor.
            if (!pushConnected && info.containsKey("ActId") && info.getIntValue("ActId") == 30000) {
                tcpMonitor?.onConnected()
                Agl.lm("--推送--连接--成功--")
                pushConnected = true
                return
            }
            // Only a non-null ReCode replaces the stored one.
            if (reCode != null) {
                this.reCode = reCode
            }

            pushDataMonitor?.onRespond(info.toJSONString())
        } catch (e: Exception) {
            Agl.lm("推送解析数据失败")
            e.printStackTrace()
        }


    }
}
