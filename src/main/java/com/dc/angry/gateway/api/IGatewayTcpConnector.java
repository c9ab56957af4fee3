/*
 * Declares a gateway TCP connector, set up by init with host, port, region and the TCP and net
 * configs, then started. Its transform carries one NetEntireContext and completes with the reply
 * message.
 */
package com.dc.angry.gateway.api;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.interfaces.gateway.ITcpConnector;
import com.dc.angry.base.task.ITask;
import com.dc.angry.gateway.bean.NetEntireContext;
import com.dc.angry.gateway.bean.TcpClientConfig;
import com.dianchu.chaosgateway.MessageProtos;

import kotlin.Unit;

public interface IGatewayTcpConnector extends ITcpConnector {

    IRequestProcessor getRequester();

    IRouterManager getRouterManager();

    IDataProcessor getDataProcessor();

    String getGwKey();

    /**
     * The port arrives as a String, not a number.
     */
    void init(
        String host,
        String port,
        String regionId,
        TcpClientConfig tcpConfig,
        JSONObject netConfig
    );

    ITask<Unit> start();

    ITask<MessageProtos.Message> transform(NetEntireContext ctx);

    ITask<Unit> chooseRegion(String region);

    /**
     * 当前是否已经建立连接
     */
    boolean isConnectedNow();
}
