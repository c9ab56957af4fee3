/*
 * Robolectric tests of the pay helper against the pay center on the stubbed gateway. @Before
 * initializes the SDK and then fetches the helper. createOrder sends a fixed product and a chosen
 * role; it returns the server's order id, or the Throwable when the order fails. One test checks
 * what the order checks return for paid and unpaid orders, and how they encode their requests. The
 * other maps pay center and gateway error codes to the PayEx kinds used for creating and for
 * checking.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.IPayService.PayEx;
import com.dc.angry.api.service.external.IPayService.PayExFactory;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.stubs.gateway.GatewayServerStub;
import com.dc.stubs.gateway.PayCenterStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static com.dc.angry.Pump.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayHelperTest {

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    private IPayHelper helper;


    /**
     * Checks that error is a PayEx of the expected kind's code and plugin code. The plugin codes
     * are compared as Integers, so null matches only null.
     */
    private static void assertPayEx(Object error, PayExFactory kind, Integer pluginCode) {
        assertTrue(String.valueOf(error), error instanceof PayEx);
        assertEquals(kind.getCode(), ((PayEx) error).getCode());
        assertEquals(pluginCode, ((PayEx) error).getPluginCode());
    }

    /**
     * The result is a String order id on success and a Throwable on failure, which is how the
     * callers cast it. A null roleId makes the pay center refuse the order.
     */
    private Object createOrder(String roleId) throws InterruptedException {
        IPayService.NativeProductInfo product = new IPayService.NativeProductInfo();
        product.productId = "com.talvilin.test_g1.gem_60";
        product.configAmount = "0.99";
        product.configCurrency = "USD";
        IPayService.Role role = new IPayService.Role();
        role.roleId = roleId;
        role.serverId = "s1";
        return run(helper.createOrder(product, role, null, "5"));
    }

    @Before
    public void initialize() throws Exception {
        // The package service is initialized with an empty path before any pay call.
        run(ServiceFinderProxy.findService(IPackageService.class).initializeSDK(""));
        helper = ServiceFinderProxy.findService(IPayHelper.class);
    }

    @Test
    public void checksGiveServerOrderIdOrFallBack() throws Exception {
        // Two orders are made for the same role, and only the first is marked paid in the stub.
        String paid = (String) createOrder("r1");
        String unpaid = (String) createOrder("r1");
        gateway.server.payCenter.markPaid(paid);

        // A paid order returns the server order id.
        assertEquals(paid, run(helper.checkConsumeTypeOrder("sig", paid, "in-1", false, "google/CheckOrder")));
        // An unpaid order returns the caller's "in-1" when the flag is true. With false it fails
        // with PayCenterException, whose code is CODE_UNPAID and whose info is "order <id>
        // unpaid".
        assertEquals("in-1", run(helper.checkConsumeTypeOrder("sig", unpaid, "in-1", true, "google/CheckOrder")));
        Object error = run(helper.checkConsumeTypeOrder("sig", unpaid, "in-1", false, "google/CheckOrder"));
        assertTrue(String.valueOf(error), error instanceof IPayHelper.PayCenterException);
        assertEquals(Integer.valueOf(PayCenterStub.CODE_UNPAID), ((IPayHelper.PayCenterException) error).getCode());
        assertEquals("order " + unpaid + " unpaid", ((IPayHelper.PayCenterException) error).getInfo());
        // The first argument goes out as "sign" in the body, and the last argument ends the
        // request path.
        assertEquals("sig", gateway.server.getReceived("thirdpartcenter/google/CheckOrder").get(0).getBodyJson().getString("sign"));

        // An old-SDK check returns the order id when the order is paid, and the given "gem" when
        // it is not.
        assertEquals(paid, run(helper.checkOldSDKOrder("a+b=", paid, "gem")));
        assertEquals("gem", run(helper.checkOldSDKOrder("a+b=", unpaid, "gem")));
        // The body is form-encoded. "a+b=" becomes a%2Bb%3D, so the body reads
        // receipt=<id>&sign=a%2Bb%3D.
        assertEquals("receipt=" + paid + "&sign=a%2Bb%3D", gateway.server.getReceived(PayCenterStub.OLD_SDK_SYNC).get(0).getBody());
        // Here the receipt is "a+b=", which matches no order, so the call returns "gem". Its
        // request is the third sync request (index 2), and the receipt is URL-encoded as well.
        assertEquals("gem", run(helper.checkOldSDKOrder("s", "a+b=", "gem")));
        assertEquals("receipt=a%2Bb%3D&sign=s", gateway.server.getReceived(PayCenterStub.OLD_SDK_SYNC).get(2).getBody());
    }

    @Test
    public void errorsConvertByKindAndGatewayCode() throws Exception {
        // The pay center refusing the order.
        Object refused = createOrder(null);
        // The refused order converts to the PCENTER_ERROR kind for create and for check, with the
        // pay center's CODE_BAD_PARAM as the plugin code.
        assertPayEx(helper.convertErrorForCreateOrder((Throwable) refused), PayExFactory.PAY_CREATE_PCENTER_ERROR, PayCenterStub.CODE_BAD_PARAM);
        assertPayEx(helper.convertErrorForCheckOrder((Throwable) refused), PayExFactory.PAY_CHECK_PCENTER_ERROR, PayCenterStub.CODE_BAD_PARAM);
        // The converted error keeps the pay center's message as its info.
        assertEquals("role_id and product_id are required", ((PayEx) helper.convertErrorForCreateOrder((Throwable) refused)).getInfo());

        // The gateway refusing the request.
        int[] codes = {204102, 204001, 204104, 204500};
        // codes[i] pairs with create[i] and check[i]. For example, 204102 is expected to map to
        // PAY_CREATE_GATEWAY_IP_BANNED and PAY_CHECK_GATEWAY_IP_BANNED.
        PayExFactory[] create = {PayExFactory.PAY_CREATE_GATEWAY_IP_BANNED, PayExFactory.PAY_CREATE_GATEWAY_DISCONNECT,
                PayExFactory.PAY_CREATE_TOKEN_ERROR, PayExFactory.PAY_CREATE_GATEWAY_ERROR};
        PayExFactory[] check = {PayExFactory.PAY_CHECK_GATEWAY_IP_BANNED, PayExFactory.PAY_CHECK_GATEWAY_DISCONNECT,
                PayExFactory.PAY_CHECK_TOKEN_ERROR, PayExFactory.PAY_CHECK_GATEWAY_ERROR};
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            // The handler for CREATE_ORDER is replaced so the gateway replies with that code and
            // an empty body.
            gateway.server.setHandler(PayCenterStub.CREATE_ORDER, r -> new GatewayServerStub.Reply(code, ""));
            Throwable error = (Throwable) createOrder("r1");
            assertPayEx(helper.convertErrorForCreateOrder(error), create[i], code);
            // The gateway code itself becomes the plugin code.
            assertPayEx(helper.convertErrorForCheckOrder(error), check[i], code);
        }
        // A throwable that comes from neither the pay center nor the gateway is returned as the
        // same instance.
        Throwable other = new IllegalStateException("x");
        assertSame(other, helper.convertErrorForCreateOrder(other));
        assertSame(other, helper.convertErrorForCheckOrder(other));
    }
}
