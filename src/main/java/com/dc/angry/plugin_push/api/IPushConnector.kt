/*
 * Adds push setup to the TCP connector contract: engine connect data, a payload monitor, network
 * watching and connection state.
 */
package com.dc.angry.plugin_push.api

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.gateway.ITcpConnector

interface IPushConnector : ITcpConnector {
    fun setEngineConnectData(data: JSONObject)
    fun setPushDataMonitor(dataMonitor: IPushDataMonitor)
    fun monitorNetworkStatus()
    fun isPushConnected(): Boolean
}
