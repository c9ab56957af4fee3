// Stands in for the game's pay centers behind the gateway (a billing stand-in): thirdpartcenter
// (order/CreateOrder, sync/SyncTest and the receipt check paths) and the old SDK's transcenter sync.
// GatewayServerStub registers it on those paths.
package com.dc.stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * CreateOrder keeps the request's JSON as a new order and answers its order_id. Every order stays
 * unpaid until markPaid(orderId) is called: until then SyncTest ({"order_id"}), the check paths
 * (any other thirdpartcenter path, {"sign","receipt"} with the receipt naming the order) and
 * transcenter/sync ("receipt=..&sign=..") answer it unpaid. Replies are {"code","info","data"};
 * transcenter's carry "errCode" ("0" when paid) instead of "code".
 */
public class PayCenterStub {

    public static final String CREATE_ORDER = "thirdpartcenter/order/CreateOrder";
    public static final String SYNC_TEST = "thirdpartcenter/sync/SyncTest";
    public static final String CHECK = "thirdpartcenter";
    public static final String OLD_SDK_SYNC = "transcenter/sync";

    public static final int CODE_BAD_PARAM = 3001;
    public static final int CODE_NO_ORDER = 3002;
    public static final int CODE_UNPAID = 3003;

    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, Boolean> paid = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(100001);

    public PayCenterStub(GatewayServerStub server) {
        server.setHandler(CREATE_ORDER, this::createOrder);
        server.setHandler(SYNC_TEST, this::syncTest);
        server.setHandler(CHECK, this::checkReceipt);
        server.setHandler(OLD_SDK_SYNC, this::oldSdkSync);
    }

    /** The order as CreateOrder got it; null for an unknown id. */
    public JSONObject getOrder(String orderId) {
        return orders.get(orderId);
    }

    /** Marks the order paid; false for an unknown id. */
    public boolean markPaid(String orderId) {
        if (!orders.containsKey(orderId)) {
            return false;
        }
        paid.put(orderId, true);
        return true;
    }

    // The path handlers, public so a test can wrap one (e.g. to pay an order before its sync).

    public GatewayServerStub.Reply createOrder(GatewayServerStub.Request request) {
        JSONObject order = request.getBodyJson();
        if (order == null || isEmpty(order.getString("product_id")) || isEmpty(order.getString("role_id"))) {
            return reply(CODE_BAD_PARAM, "role_id and product_id are required", null);
        }
        String orderId = "PO" + nextId.getAndIncrement();
        orders.put(orderId, order);
        JSONObject data = new JSONObject();
        data.put("order_id", orderId);
        return reply(0, "", data);
    }

    public GatewayServerStub.Reply syncTest(GatewayServerStub.Request request) {
        return check(request.getBodyJson().getString("order_id"));
    }

    public GatewayServerStub.Reply checkReceipt(GatewayServerStub.Request request) {
        return check(request.getBodyJson().getString("receipt"));
    }

    private GatewayServerStub.Reply check(String orderId) {
        if (isEmpty(orderId) || !orders.containsKey(orderId)) {
            return reply(CODE_NO_ORDER, "no order " + orderId, null);
        }
        if (!paid.containsKey(orderId)) {
            return reply(CODE_UNPAID, "order " + orderId + " unpaid", null);
        }
        JSONObject data = new JSONObject();
        data.put("order_id", orderId);
        return reply(0, "", data);
    }

    public GatewayServerStub.Reply oldSdkSync(GatewayServerStub.Request request) {
        String receipt = null;
        for (String pair : request.getBody().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "receipt".equals(pair.substring(0, eq))) {
                receipt = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        JSONObject checked = JSONObject.parseObject(check(receipt).body);
        JSONObject body = new JSONObject();
        body.put("errCode", checked.getString("code"));
        body.put("errMsg", checked.getString("info"));
        body.put("data", checked.get("data"));
        return GatewayServerStub.Reply.ok(body.toJSONString());
    }

    private static GatewayServerStub.Reply reply(int code, String info, JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("info", info);
        body.put("data", data == null ? new JSONObject() : data);
        return GatewayServerStub.Reply.ok(body.toJSONString());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
