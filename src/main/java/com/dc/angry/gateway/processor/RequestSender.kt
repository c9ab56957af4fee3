package com.dc.angry.gateway.processor

import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.api.IGatewayTcpConnector
import com.dc.angry.gateway.api.IRequestProcessor
import com.dc.angry.gateway.bean.NetEntireContext
import com.dianchu.chaosgateway.MessageProtos

/**
 * Sends requests through its connector and decodes the replies: a reply whose Gw-Code is not 1
 * fails with SG_GATEWAY_CODE_ERROR carrying that code (302 when it has none); otherwise its body
 * is decrypted and decompressed by its own datahandle and compress fields.
 */
internal class RequestSender(private val connector: IGatewayTcpConnector) : IRequestProcessor {

    override fun request(requestInfo: IGatewayService.GatewayRequestInfo): ITask<IGatewayService.GatewayRespondInfo> {
        return Tasker.from(connector.transform(NetEntireContext(requestInfo)))
                .map<IGatewayService.GatewayRespondInfo> { toRespondInfo(it) }
                .toTask()
    }

    private fun toRespondInfo(message: MessageProtos.Message): IGatewayService.GatewayRespondInfo {
        val respondInfo = IGatewayService.GatewayRespondInfo()
        // A oneway request completes with a placeholder and no reply.
        if (message.isOneway) {
            respondInfo.body = ""
            return respondInfo
        }
        val code = message.metadataMap["Gw-Code"]?.toIntOrNull() ?: 302
        if (code != 1) {
            throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(code)
        }
        var body = message.body.toByteArray()
        if (body.isNotEmpty()) {
            val processor = connector.dataProcessor
            // Decrypt first: the body was compressed before it was encrypted.
            body = processor.decrypt(message.datahandle, body)
            body = processor.decompress(message.compress, body)
        }
        respondInfo.body = String(body, Charsets.UTF_8)
        return respondInfo
    }
}
