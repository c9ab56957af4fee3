/*
 * Contract for handling one raw gateway push message.
 */
package com.dc.angry.plugin_push.api

import com.dianchu.chaosgateway.MessageProtos

interface IPushDataHandler {
    fun handlePushRespond(msg: MessageProtos.Message)
}
