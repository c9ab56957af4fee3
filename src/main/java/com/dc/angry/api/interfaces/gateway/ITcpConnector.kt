package com.dc.angry.api.interfaces.gateway

import com.dc.angry.base.task.ITask

/**
 * A TCP link to the gateway: connect, disconnect, and one monitor for its state.
 */
interface ITcpConnector {

    fun connect(): ITask<Unit>

    fun disConnect()

    fun registerMonitor(monitor: ITcpMonitor)

    fun removeMonitor()
}
