package com.dc.angry.gateway.api

import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.base.task.ITask

/**
 * Sends a request through its connector and gives the decoded reply.
 */
interface IRequestProcessor {

    fun request(requestInfo: IGatewayService.GatewayRequestInfo): ITask<IGatewayService.GatewayRespondInfo>
}
