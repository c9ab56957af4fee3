/*
 * Keeps a set of TCP monitors and broadcasts connect and disconnect events to them. Each notify
 * pass walks a snapshot of the set and runs each callback inside its own try block, so one
 * throwing monitor does not stop the rest. Each pass ends with a summary log line.
 */
package com.dc.angry.gateway.monitor;

import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.utils.log.Agl;

import java.util.HashSet;
import java.util.Set;

public class GatewayMonitorHub {

    /**
     * This is a HashSet, so adding an equal monitor twice keeps one entry, and delivery order is
     * not fixed.
     */
    private Set<IGatewayTcpMonitor> monitors = new HashSet<>();

    public void addMonitor(IGatewayTcpMonitor monitor) {

        monitors.add(monitor);
    }

    public void removeMonitor(IGatewayTcpMonitor monitor) {

        monitors.remove(monitor);
    }

    public void clear() {

        monitors.clear();
    }

    public void notifyConnected() {
        // Iterating a copy lets a callback add or remove monitors without disturbing this loop.
        // Such changes take effect from the next notify.
        Set<IGatewayTcpMonitor> toNotifies = copyMonitors();

        for (IGatewayTcpMonitor monitor : toNotifies) {
            if (shouldNotify(monitor)) {
                try {
                    Agl.d("[GatewayMonitor]", monitor.toString());

                    monitor.onConnected();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Agl.d("[GatewayMonitor]", "connected");
    }

    public void notifyDisconnected() {
        Set<IGatewayTcpMonitor> toNotifies = copyMonitors();

        for (IGatewayTcpMonitor monitor : toNotifies) {
            if (shouldNotify(monitor)) {
                try {
                    Agl.d("[GatewayMonitor]", monitor.toString());

                    monitor.onDisconnected();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Agl.d("[GatewayMonitor]", "disConnected");
    }

    private Set<IGatewayTcpMonitor> copyMonitors() {
        return new HashSet<>(monitors);
    }

    private boolean shouldNotify(IGatewayTcpMonitor monitor) {
        // Returns true for every monitor, so each registered monitor is notified.
        return true;
    }
}
