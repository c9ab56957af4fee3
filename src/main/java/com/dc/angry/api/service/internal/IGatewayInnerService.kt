/*
 * Declares the internal gateway connection contract: connecting, starting the default gateway
 * connection as a task, registering TCP monitors, reacting to network connect and disconnect
 * events, switching gateway manually, and reading the default host, port, nullable region id and
 * data processor.
 */
package com.dc.angry.api.service.internal

import com.dc.angry.api.interfaces.gateway.IDataProcessor
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor
import com.dc.angry.base.task.ITask

interface IGatewayInnerService {

    fun connect(): ITask<Unit>

    fun registerGatewayMonitor(monitor: IGatewayTcpMonitor)

    fun unregisterGatewayMonitor(monitor: IGatewayTcpMonitor)

    fun clearGatewayMonitor()

    fun startConnectDefaultGateway(): ITask<Unit>

    fun onNetworkConnected()
    fun onNetworkDisconnect()

    fun manualUpdateGateway(address: String, port: String, gwKey: String)
    fun getDefaultHost(): String
    fun getDefaultPort(): String
    fun getDefaultRegionId(): String?
    fun getDefaultDataProcessor(): IDataProcessor
}
