/*
 * Runs after the connect timeout. If the shared AwaitHolder still holds the connect await, it
 * disconnects the client and fails that await with ConnectException(907); otherwise it does
 * nothing.
 */
package com.dc.angry.gateway.router

import com.dc.angry.gateway.exception.ConnectException
import com.dc.angry.utils.common.ThreadUtils
import com.dc.angry.utils.log.Agl
import com.vilyever.socketclient.DcTcpClient

/**
 * 连接超时
 */
internal class ConnectTimeoutTask(private val holder: TcpConnector.AwaitHolder<Unit>,
                                  private val client: DcTcpClient) : ThreadUtils.SimpleTask<Any>() {

    override fun exec() {
        if (holder.empty()) {
            return
        }

        Agl.lm("\u002d\u002d网络\u002d\u002d连接\u002d\u002d超时\u002d\u002d")
        client.disconnect()
        holder.take()?.onError(ConnectException(907))
    }
}
