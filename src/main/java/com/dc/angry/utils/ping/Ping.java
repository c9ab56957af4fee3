package com.dc.angry.utils.ping;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Reachability and delay of a host, measured with InetAddress.isReachable: an ICMP echo where the
 * process may send one, else a TCP probe of port 7, where a refused connection also proves the
 * host is up.
 */
public final class Ping {
    /** How long one probe waits for an answer. */
    public static final int TIMEOUT_MS = 1000;

    private Ping() {
    }

    /**
     * Probes the host once. Returns null when the host text cannot be resolved; otherwise the
     * result carries the elapsed milliseconds, also when the host did not answer.
     */
    public static PingResult easyPing(String host) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException | SecurityException e) {
            return null;
        }
        long start = System.nanoTime();
        boolean reachable;
        try {
            reachable = address.isReachable(TIMEOUT_MS);
        } catch (IOException e) {
            reachable = false;
        }
        float elapsedMs = (System.nanoTime() - start) / 1_000_000f;
        return new PingResult(host, reachable, elapsedMs);
    }
}
