/*
 * Treats a received frame as a heartbeat only if it parses as a MessageProtos.Message with the
 * heartbeat flag set. A true result is also logged, and a frame that fails to parse returns false.
 */
package com.dc.angry.gateway.router

import com.dc.angry.utils.log.Agl
import com.dianchu.chaosgateway.MessageProtos
import com.vilyever.socketclient.DcTcpClient

/**
 * 心跳包Checker
 */
internal object HeartbeatCheckerImpl : DcTcpClient.HeartbeatChecker {

    override fun check(response: ByteArray): Boolean {
        try {
            val message = MessageProtos.Message.parseFrom(response)
            return message.isHeartbeat.apply {
                if (this) Agl.lm("\u002d\u002d网络\u002d\u002d连接\u002d\u002d心跳包\u002d\u002d")
            }
        } catch (e: Exception) {
        }

        return false
    }
}
