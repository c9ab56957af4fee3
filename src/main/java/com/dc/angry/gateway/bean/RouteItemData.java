/*
 * Holds one route entry read from JSON through fastjson key mappings and picks its fastest
 * address. seekBestOne pings the listed IPs in order and stores the winner in bestIp and minDelay,
 * which callers read back through the getters. Those two fields keep their values between calls,
 * so a later call only replaces the choice with a strictly faster reachable IP.
 */
package com.dc.angry.gateway.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.utils.common.ConvertUtils;
import com.dc.angry.utils.ping.Ping;
import com.dc.angry.utils.ping.PingResult;

import java.util.List;

public class RouteItemData {

    @JSONField(name = "Region")
    private String region;

    @JSONField(name = "LogicalRegionId")
    private String regionId;

    @JSONField(name = "Ip")
    private List<String> ips;

    @JSONField(name = "Port")
    private String port;

    @JSONField(name = "Url")
    private List<String> urls;

    private String bestIp;

    /**
     * Starts at Integer.MAX_VALUE widened to float (about 2.147e9), so the first reachable ping
     * with any smaller time wins.
     */
    private float minDelay = Integer.MAX_VALUE;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public String getBestIp() {
        return ConvertUtils.notNull(bestIp);
    }

    public void setBestIp(String bestIp) {
        this.bestIp = bestIp;
    }

    public float getMinDelay() {
        return minDelay;
    }

    public void setMinDelay(float minDelay) {
        this.minDelay = minDelay;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    // seek service with lowest latency
    public void seekBestOne() {

        if (ips != null) {

            PingResult lastResult = null;

            // Pings run one after another. For example, a reachable at 40, b unreachable and c
            // reachable at 25 gives bestIp c and minDelay 25. The test is strict, so a tie keeps
            // the earlier IP.
            for (String ip : ips) {
                PingResult pingResult = Ping.easyPing(ip);
                if (pingResult == null) {
                    continue;
                }
                // Stamps the address on the result so the fallback below can read it from
                // lastResult.
                pingResult.ip = ip;
                if (pingResult.isReachable() && pingResult.timeTaken < getMinDelay()) {
                    setBestIp(ip);
                    setMinDelay(pingResult.timeTaken);
                }
                lastResult = pingResult;
            }

            // With no reachable winner, the last non-null result's IP and time are used even
            // though that IP was unreachable. If every ping returned null, nothing changes.
            if (lastResult != null && TextUtils.isEmpty(getBestIp())) {
                setBestIp(ConvertUtils.notNull(lastResult.ip));
                setMinDelay(lastResult.timeTaken);
            }
        }
    }
}
