// Stands in for the game gateway's push plugin: the push channel that the SDK's push service opens
// over the gateway link. GatewayServerStub registers it for requests without a service path.
package com.dc.stubs.gateway;

import com.dianchu.chaosgateway.MessageProtos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A one-way request with header Gw-Plugin "push" opens the channel of its link and is answered with
 * a oneway push (Gw-Code 1, body {"code":0,"info":{"ActId":30000}}), its body compressed and
 * encrypted as the request's was. push() then sends further pushes down every open channel.
 * Gw-Plugin "push-close" ends the channel of its link. Other requests without a service path get
 * CODE_NO_HANDLER.
 */
public class PushChannelStub implements GatewayServerStub.Handler {

    /** The path push requests arrive on: no service path, no Http-Path. */
    public static final String PATH = "";
    public static final String ACK = "{\"code\":0,\"info\":{\"ActId\":30000}}";

    /* open channels, each with the compress and datahandle its pushes use */
    private final Map<GatewayServerStub.Connection, MessageProtos.Message> channels = new ConcurrentHashMap<>();

    @Override
    public GatewayServerStub.Reply handle(GatewayServerStub.Request request) throws Exception {
        String plugin = request.getHeader("Gw-Plugin");
        if ("push".equals(plugin)) {
            channels.put(request.getConnection(), request.getMessage());
            send(request.getConnection(), request.getMessage(), GatewayServerStub.CODE_OK, ACK);
            return null;
        }
        if ("push-close".equals(plugin)) {
            channels.remove(request.getConnection());
            return null;
        }
        return new GatewayServerStub.Reply(GatewayServerStub.CODE_NO_HANDLER, "no handler for " + request.getPath());
    }

    /** Sends a push with that Gw-Code and plain body down every open channel; gives how many got it. */
    public int push(int gwCode, String body) {
        int count = 0;
        for (Map.Entry<GatewayServerStub.Connection, MessageProtos.Message> channel : channels.entrySet()) {
            if (channel.getKey().isClosed()) {
                channels.remove(channel.getKey());
                continue;
            }
            try {
                send(channel.getKey(), channel.getValue(), gwCode, body);
                count++;
            } catch (Exception ignored) {
            }
        }
        return count;
    }

    /** How many links have their push channel open. */
    public int openChannels() {
        int count = 0;
        for (GatewayServerStub.Connection connection : new ArrayList<>(channels.keySet())) {
            if (!connection.isClosed()) {
                count++;
            }
        }
        return count;
    }

    private static void send(GatewayServerStub.Connection connection, MessageProtos.Message request,
                             int gwCode, String body) throws Exception {
        connection.push(Collections.singletonMap("Gw-Code", String.valueOf(gwCode)), body,
                request.getCompress(), request.getDatahandle());
    }
}
