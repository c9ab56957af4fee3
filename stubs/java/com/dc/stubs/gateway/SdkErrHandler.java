// Stands in for the game's backend log service behind the gateway ("sdkerr"): answers every log
// upload, keeps what it took, and can be told to refuse a number of uploads.
package com.dc.stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GatewayServerStub makes one (its sdkErr field). An upload it takes is answered
 * {@code {"code":0,"info":"","data":{}}}; an upload it is told to refuse gets Gw-Code 1 with
 * {@code {"code":1,"info":"refused","data":{}}}, a reply that is not a success, and is not kept.
 */
public class SdkErrHandler {

    public static final String PATH = "sdkerr";

    private final AtomicInteger toRefuse = new AtomicInteger();
    private final List<GatewayServerStub.Request> taken = new CopyOnWriteArrayList<>();

    public SdkErrHandler(GatewayServerStub server) {
        server.setHandler(PATH, this::handle);
    }

    /** The next count uploads are refused. */
    public void refuseNext(int count) {
        toRefuse.set(count);
    }

    /** The bodies of the uploads that were taken, oldest first. */
    public List<JSONObject> getTaken() {
        List<JSONObject> result = new ArrayList<>();
        for (GatewayServerStub.Request request : taken) {
            result.add(request.getBodyJson());
        }
        return result;
    }

    private GatewayServerStub.Reply handle(GatewayServerStub.Request request) {
        boolean refuse = toRefuse.getAndUpdate(n -> Math.max(n - 1, 0)) > 0;
        if (!refuse) {
            taken.add(request);
        }
        JSONObject body = new JSONObject();
        body.put("code", refuse ? 1 : 0);
        body.put("info", refuse ? "refused" : "");
        body.put("data", new JSONObject());
        return GatewayServerStub.Reply.ok(body.toJSONString());
    }
}
