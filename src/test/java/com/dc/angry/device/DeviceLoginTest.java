/*
 * Runs the "device" login service under Robolectric against the stub gateway server that
 * GatewayStubRule provides. Each test initializes the SDK through IPackageService, then runs login
 * and checks one of two outcomes. In the success case it checks the user-center request body and
 * the tokens stored in IUserService. In the failure case it checks how a user-center error reply
 * and a dropped link become LoginEx codes. Pump.run waits for a task's outcome and hands back
 * either its value or its error object, which is why results are compared with both.
 */
package com.dc.angry.device;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.stubs.gateway.GatewayServerStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.dc.angry.Pump.run;
import static com.dc.angry.Pump.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    /**
     * Looked up with the extra "device", so every login() call in this class goes through the
     * device variant of ILoginService.
     */
    private final ILoginService login = ServiceFinderProxy.findService(ILoginService.class, "device");



    /** The game initializes the SDK before it logs in. */
    private void initializeSdk() throws InterruptedException {
        // The application's files directory serves as the SDK's data path, so initialization has a
        // writable place under Robolectric.
        String path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // A successful initialization settles with AngryVoid.instance; if it fails, run hands back
        // the error instead and this assertion fails.
        assertEquals(AngryVoid.instance, run(ServiceFinderProxy.findService(IPackageService.class).initializeSDK(path)));
    }

    private static void assertLoginEx(Object result, ILoginService.LoginExFactory kind) {
        // The result's text is the failure message, so a wrong outcome shows what actually came
        // back.
        assertTrue(String.valueOf(result), result instanceof ILoginService.LoginEx);
        assertEquals(kind.getCode(), ((ILoginService.LoginEx) result).getCode());
    }

    @Test
    public void deviceLoginStoresTokensAndNotifies() throws Exception {
        // Synchronized because the notify callback adds tags while pumpUntil reads the list from
        // the test thread.
        List<String> tags = Collections.synchronizedList(new ArrayList<>());
        // The observer is registered before login, so the start tag raised during login is not
        // missed.
        ServiceFinderProxy.findService(INotifyService.class).observe((tag, message, data) -> tags.add(tag));

        initializeSdk();
        assertEquals("device", run(login.login()));

        IDeviceService device = ServiceFinderProxy.findService(IDeviceService.class);
        // The first request the stub recorded on the "usercenter" path must carry each device
        // identifier exactly as IDeviceService reports it.
        GatewayServerStub.Request request = gateway.server.getReceived("usercenter").get(0);
        JSONObject params = request.getBodyJson();
        assertEquals(10002, params.getIntValue("ActionId"));
        assertEquals(device.getEngineDeviceId(), params.getString("DeviceId"));
        assertEquals(device.getDcDeviceId(), params.getString("DcDeviceId"));
        assertEquals(device.getDeviceType(), params.getString("DeviceType"));
        assertEquals(device.getDeviceOs(), params.getString("DeviceOs"));
        assertEquals("en", params.getString("lang"));

        IUserService user = ServiceFinderProxy.findService(IUserService.class);
        // The stored tokens carry the prefixes the stub server hands out, which shows they came
        // from its reply.
        assertTrue(user.getUserToken().startsWith("rt-"));
        assertTrue(user.getSessionToken().startsWith("st-"));
        assertEquals("device", user.getLoginType());
        // The end tag may be raised after the login task has settled, so the test waits for it; by
        // then the start tag must already be there.
        pumpUntil(() -> tags.contains("device_login_end"));
        assertTrue(tags.contains("device_login_start"));
    }

    @Test
    public void userCenterAndGatewayFailuresBecomeLoginErrors() throws Exception {
        initializeSdk();
        // The reply succeeds at the transport level but carries Stat 1201 in its body. Login turns
        // this into LOGIN_UCENTER_ERROR, keeping the Stat as the plugin code and Info as the text.
        gateway.server.setHandler("usercenter", request ->
                GatewayServerStub.Reply.ok("{\"Stat\":1201,\"Info\":\"device banned\"}"));
        Object result = run(login.login());
        assertLoginEx(result, ILoginService.LoginExFactory.LOGIN_UCENTER_ERROR);
        assertEquals(Integer.valueOf(1201), ((ILoginService.LoginEx) result).getPluginCode());
        assertEquals("device banned", ((ILoginService.LoginEx) result).getInfo());

        // The link drops while the user center request waits.
        gateway.server.setHandler("usercenter", request -> {
            // Closing the connection while the request is held, and returning no reply, makes the
            // pending login fail as a gateway disconnect.
            request.getConnection().close();
            return null;
        });
        assertLoginEx(run(login.login()), ILoginService.LoginExFactory.LOGIN_GATEWAY_DISCONNECT);
    }
}
