// Stands in for the game's ad-trace service behind the gateway ("adtrace.v2"): answers its event
// paths custom_event, extension_event and active_event, keeps what it took, and can be told to fail
// a number of sends of a path.
package com.dc.stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GatewayServerStub makes one (its adTrace field). A send it takes is answered
 * {@code {"Code":0,"Info":"","Data":null}}; a send it is told to fail gets CODE_SERVER_ERROR.
 */
public class AdTraceHandler {

    public static final String SERVICE = "adtrace.v2";
    public static final String CUSTOM_EVENT = "custom_event";
    public static final String EXTENSION_EVENT = "extension_event";
    public static final String ACTIVE_EVENT = "active_event";

    private final Map<String, AtomicInteger> toFail = new ConcurrentHashMap<>();
    private final List<GatewayServerStub.Request> taken = new CopyOnWriteArrayList<>();

    public AdTraceHandler(GatewayServerStub server) {
        for (String path : new String[]{CUSTOM_EVENT, EXTENSION_EVENT, ACTIVE_EVENT}) {
            server.setHandler(SERVICE + "/" + path, this::handle);
        }
    }

    /** The next count sends to path (e.g. "custom_event") fail. */
    public void failNext(String path, int count) {
        toFail.put(path, new AtomicInteger(count));
    }

    /** The bodies of the sends to path that were taken, oldest first. */
    public List<JSONObject> getTaken(String path) {
        List<JSONObject> result = new ArrayList<>();
        for (GatewayServerStub.Request request : taken) {
            if (request.getHttpPath().equals(path)) {
                result.add(request.getBodyJson());
            }
        }
        return result;
    }

    public GatewayServerStub.Reply handle(GatewayServerStub.Request request) {
        AtomicInteger left = toFail.get(request.getHttpPath());
        if (left != null && left.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
            return new GatewayServerStub.Reply(GatewayServerStub.CODE_SERVER_ERROR, "send failed");
        }
        taken.add(request);
        return GatewayServerStub.Reply.ok(GatewayServerStub.result(null));
    }
}
