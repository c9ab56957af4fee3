package com.dc.angry.utils.ping;

/**
 * The outcome of one Ping.easyPing: whether the address answered and how long the probe took.
 */
public class PingResult {
    /** The address pinged; RouteItemData sets it to the IP text it asked for. */
    public String ip;
    /** Milliseconds from the start of the probe to its answer, or to its failure. */
    public float timeTaken;
    private final boolean reachable;

    public PingResult(String ip, boolean reachable, float timeTaken) {
        this.ip = ip;
        this.reachable = reachable;
        this.timeTaken = timeTaken;
    }

    public boolean isReachable() {
        return reachable;
    }

    @Override
    public String toString() {
        return "PingResult{ip=" + ip + ", reachable=" + reachable + ", timeTaken=" + timeTaken + "}";
    }
}
