package com.dc.angry.api.interfaces.gateway;

/**
 * Told when the main gateway connection comes up or goes down.
 */
public interface IGatewayTcpMonitor {

    void onConnected();

    void onDisconnected();

    /**
     * Adapter with empty methods, so a listener overrides only the event it needs.
     */
    class DefaultGatewayTcpMonitor implements IGatewayTcpMonitor {

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }
    }
}
