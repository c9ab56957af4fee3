/*
 * Tests the dc pay service against the gateway's PayCenterStub: parameter checks through the
 * cross-engine invoke path, order creation with role, price and payload, and an order id returned
 * only when the sync finds the order paid. A second test checks prices read from config and the
 * fixed answers of the unconsumed-order calls. Pump.run drives each task to its value or error
 * while idling the main looper.
 */
package com.dc.angry.dcpay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.ICrossService;
import com.dc.stubs.gateway.PayCenterStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.dc.angry.Pump.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DcPayServiceTest {

    static final String GEM_60 = "com.talvilin.test_g1.gem_60";
    static final String GEM_300 = "com.talvilin.test_g1.gem_300";

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    private final IPayService pay = ServiceFinderProxy.findService(IPayService.class, "dc");


    static IPayService.ClientProduct product(String id) {
        IPayService.ClientProduct product = new IPayService.ClientProduct();
        product.productId = id;
        return product;
    }

    static IPayService.Role role(String roleId) {
        IPayService.Role role = new IPayService.Role();
        role.roleId = roleId;
        role.roleName = "Hero";
        role.serverId = "s9";
        return role;
    }

    @Test
    public void payCreatesOrderAndGivesOrderIdOnlyOncePaid() throws Throwable {
        run(ServiceFinderProxy.findService(IPackageService.class).initializeSDK(""));
        // An unknown product fails before any request, also when the engine calls again.
        ICrossService cross = ServiceFinderProxy.findService(ICrossService.class);
        // findService through ICrossService returns JSON whose __ref is the handle that later
        // invoke calls use as their target.
        long ref = JSON.parseObject(cross.invoke(-1, "findService", new String[]{"PayService", "dc"})).getLongValue("__ref");
        for (int i = 0; i < 2; i++) {
            IPayService.PayEx ex = assertThrows(IPayService.PayEx.class, () -> cross.invoke(ref, "pay",
                    new String[]{"{\"productId\":\"nope\"}", "{\"roleId\":\"r1\"}", "{}"}));
            assertEquals(IPayService.PayExFactory.PAY_PARAM_ERROR.getCode(), ex.getCode());
            // Both tries must give PAY_PARAM_ERROR with the same plugin code, and no order request
            // may reach the server.
            assertEquals(Integer.valueOf(931), ex.getPluginCode());
        }
        assertTrue(gateway.server.getReceived(PayCenterStub.CREATE_ORDER).isEmpty());

        JSONObject extra = new JSONObject();
        extra.put("k", "v");
        Object unpaid = run(pay.pay(product(GEM_300), role("r1"), extra));
        JSONObject order = gateway.server.getReceived(PayCenterStub.CREATE_ORDER).get(0).getBodyJson();
        String orderId = gateway.server.getReceived(PayCenterStub.SYNC_TEST).get(0).getBodyJson().getString("order_id");
        // The failure comes back from Pump.run as the error itself, compared to the expected text
        // naming the order id that the sync request carried.
        assertEquals("err:order " + orderId + " unpaid", unpaid);
        assertEquals("r1", order.getString("role_id"));
        assertEquals("s9", order.getString("server_id"));
        assertEquals(GEM_300, order.getString("product_id"));
        // amount and currency come from the product's configured price, since the client product
        // carries only productId.
        assertEquals("4.99", order.getString("amount"));
        assertEquals("USD", order.getString("currency"));
        assertEquals(ServiceFinderProxy.findService(IDeviceService.class).getDcDeviceId(), order.getString("device_id"));
        // The role is sent as channel JSON and extra as the payload string, so parsing it back
        // must equal the JSONObject given.
        assertEquals("Hero", JSONObject.parseObject(order.getString("channel")).getString("roleName"));
        assertEquals(extra, JSONObject.parseObject(order.getString("payload")));

        // The player pays between the order and its sync.
        PayCenterStub center = gateway.server.payCenter;
        // Marking the order paid just before the pay center's own syncTest answers models payment
        // between create and sync, so this pay resolves with the order id.
        gateway.server.setHandler(PayCenterStub.SYNC_TEST, r -> {
            center.markPaid(r.getBodyJson().getString("order_id"));
            return center.syncTest(r);
        });
        Object paid = run(pay.pay(product(GEM_60), role("r1"), null));
        String paidId = gateway.server.getReceived(PayCenterStub.SYNC_TEST).get(1).getBodyJson().getString("order_id");
        assertEquals(paidId, paid);
        assertNotEquals(orderId, paidId);
        // A null extra is sent as an empty payload string.
        assertEquals("", gateway.server.getReceived(PayCenterStub.CREATE_ORDER).get(1).getBodyJson().getString("payload"));
    }

    @Test
    public void pricesComeFromConfigAndOrdersAreNeverUnconsumed() throws Exception {
        List<IPayService.ProductLocalizePrice> prices =
                pay.getProductLocalizePrice(Arrays.asList(GEM_300, "nope", GEM_60));
        // Unknown ids are dropped, and the rest keep the order they were asked in.
        assertEquals(2, prices.size());
        assertEquals(GEM_300, prices.get(0).productId);
        assertEquals("4.99", prices.get(0).amount);
        assertEquals("USD", prices.get(0).currency);
        assertEquals(GEM_60, prices.get(1).productId);
        assertEquals("0.99", prices.get(1).amount);
        // checkUnconsumedOrder resolves to false and consumeOrder to "-1" without any order being
        // made first.
        assertEquals(false, run(pay.checkUnconsumedOrder("{}")));
        assertEquals("-1", run(pay.consumeOrder("{}")));
    }
}
