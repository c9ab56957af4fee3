/*
 * Maps a gateway response to Unit so a task chain can end in Unit; all callers share the single
 * instance held in the companion object.
 */
package com.dc.angry.plugin_push.connector

import com.dc.angry.api.service.external.IGatewayService.GatewayRespondInfo
import com.dc.angry.base.arch.func.Func1

import kotlin.Unit

internal class GatewayRespondConsumer<T, R> : Func1<Unit, GatewayRespondInfo> {

    override fun call(arg: GatewayRespondInfo): Unit {
        consume(arg)
        return Unit
    }

    companion object {
        val instance = GatewayRespondConsumer<Any, Any>()
    }

    private fun consume(respondInfo: GatewayRespondInfo) {

    }
}
