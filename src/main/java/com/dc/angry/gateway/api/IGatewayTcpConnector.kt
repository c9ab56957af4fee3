package com.dc.angry.gateway.api

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.gateway.IDataProcessor
import com.dc.angry.api.interfaces.gateway.ITcpConnector
import com.dc.angry.base.task.ITask
import com.dc.angry.gateway.bean.NetEntireContext
import com.dc.angry.gateway.bean.TcpClientConfig
import com.dianchu.chaosgateway.MessageProtos

/**
 * Each connector exposes its own router manager; RouterManagerImpl calls back into requester,
 * isConnectedNow and connect to fetch routes and reconnect.
 */
internal interface IGatewayTcpConnector : ITcpConnector {

    val requester: IRequestProcessor

    val routerManager: IRouterManager

    val dataProcessor: IDataProcessor

    val gwKey: String

    fun init(
        host: String,
        port: String,
        regionId: String,
        tcpConfig: TcpClientConfig,
        netConfig: JSONObject
    )

    fun start(): ITask<Unit>

    fun transform(ctx: NetEntireContext): ITask<MessageProtos.Message>

    fun chooseRegion(region: String): ITask<Unit>

    /**
     * 当前是否已经建立连接
     */
    fun isConnectedNow(): Boolean
}
