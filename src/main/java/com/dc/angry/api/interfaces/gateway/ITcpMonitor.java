package com.dc.angry.api.interfaces.gateway;

/**
 * Told when a TCP connector's link comes up or goes down.
 */
public interface ITcpMonitor {

    void onConnected();

    void onDisconnected();
}
