/*
 * Runs after the handshake is sent. If the AwaitHolder still holds the connect await, no reply has
 * settled it yet, so it disconnects the client and fails the await with ConnectException(912).
 */
package com.dc.angry.gateway.router

import com.dc.angry.gateway.exception.ConnectException
import com.dc.angry.utils.common.ThreadUtils
import com.dc.angry.utils.log.Agl
import com.vilyever.socketclient.DcTcpClient

/**
 * 连接发送超时
 */
internal class SendTimeoutTask(private val holder: TcpConnector.AwaitHolder<Unit>,
                               private val client: DcTcpClient) : ThreadUtils.SimpleTask<Any>() {

    override fun exec() {
        if (holder.empty()) {
            return
        }

        Agl.lm("\u002d\u002d网络\u002d\u002d发送\u002d\u002d超时\u002d\u002d")
        client.disconnect()
        holder.take()?.onError(ConnectException(912))
    }
}
