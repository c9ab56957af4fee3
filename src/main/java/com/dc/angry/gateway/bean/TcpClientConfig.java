package com.dc.angry.gateway.bean;

import com.dianchu.chaosgateway.MessageProtos;

/**
 * The TCP settings of a connector, read from plugin_gateway.tcp_config (keys as the field names);
 * a missing key keeps its default here. Times are in milliseconds.
 */
public class TcpClientConfig {

    /* connect timeout; also the wait for the handshake reply */
    public long connect_timeout = 10000;
    /* wait for a reply before a request fails with 905 */
    public long request_timeout = 15000;
    /* retries of a connect that failed with a ConnectException */
    public int retry_time = 2;
    public long heart_beat_interval = 30000;
    /* send heartbeats; off for the one-off connectors of distributeTo */
    public boolean keep_connection = true;
    /* true: connect to the configured route as it is, without asking approute for the best region */
    public boolean fixed_route = false;
    /* bytes of the length field in front of each frame */
    public int bytesOfLength = 4;
    /* magic header that starts each frame */
    public String header = "DCGW";

    /**
     * A frame flagged heartbeat and nothing else.
     */
    public byte[] getHeartBeatBytes() {
        return MessageProtos.Message.newBuilder()
                .setIsHeartbeat(true)
                .build()
                .toByteArray();
    }
}
