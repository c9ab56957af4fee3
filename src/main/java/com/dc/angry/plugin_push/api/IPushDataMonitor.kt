/*
 * Callback that receives each forwarded push payload as a string.
 */
package com.dc.angry.plugin_push.api

interface IPushDataMonitor {
    fun onRespond(data: String)
}
