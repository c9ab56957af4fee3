package com.dc.angry.gateway.bean;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.external.IGatewayService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request on its way through a connector: the request and the id its reply is matched by.
 */
public class NetEntireContext {

    /* 1 is the handshake's id */
    private static final AtomicInteger NEXT_KEY = new AtomicInteger(2);

    private final IGatewayService.GatewayRequestInfo reqInfo;
    private final int uniqueKey;

    public NetEntireContext(IGatewayService.GatewayRequestInfo reqInfo) {
        this.reqInfo = reqInfo;
        int key = NEXT_KEY.getAndIncrement();
        if (key < 2) { // wrapped around
            NEXT_KEY.set(3);
            key = 2;
        }
        this.uniqueKey = key;
    }

    public IGatewayService.GatewayRequestInfo getReqInfo() {
        return reqInfo;
    }

    public int getUniqueKey() {
        return uniqueKey;
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
