/*
 * Tests the Google login service inside an activity built by Robolectric, with a gateway rule
 * whose server records the requests it receives. Before each test, startGame initializes the SDK
 * through the package service. Each test then drives a login by answering the sign-in activity it
 * starts with a chosen result intent. It checks the login's value or error and the body posted to
 * "usercenter". loginAnswering holds the order of calls every login needs: start the login, wait
 * for the started activity, feed back the result, then wait for the outcome. The bind-mode test
 * first switches the login helper by reflection.
 */
package com.dc.angry.google_login;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GameActivity;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.base.task.ITask;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.dc.angry.Pump.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    /**
     * The rule's server keeps received requests by name; the tests read the "usercenter" bodies
     * from it.
     */
    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    /**
     * Shadow of the activity built in startGame; loginAnswering takes the started sign-in intent
     * from it and feeds the answer back through it.
     */
    private ShadowActivity activity;
    /**
     * Every login in a test class instance runs through this one service, found with the "google"
     * key.
     */
    private final ILoginService login = ServiceFinderProxy.findService(ILoginService.class, "google");


    @Before
    public void startGame() throws Exception {
        // setup() takes the activity through its creation lifecycle, so the login can start an
        // activity for a result from it.
        activity = shadowOf(Robolectric.buildActivity(GameActivity.class).setup().get());
        AtomicReference<Object> init = new AtomicReference<>();
        String path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // Both the value and the error land in init, so either one ends the wait; a failed
        // initialization does not hang setup, and it is not asserted either.
        ServiceFinderProxy.findService(IPackageService.class).initializeSDK(path).await(init::set, init::set);
        // The tests start only once initialization has given an outcome.
        pumpUntil(() -> init.get() != null);
    }

    /** Logs in, lets the sign-in screen answer with result, and gives the login's value or error. */
    private Object loginAnswering(Intent result) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        ITask<String> task = login.login();
        // Subscribing before the sign-in screen is answered; the value and the error both go to
        // out, so callers tell them apart by type.
        task.await(out::set, out::set);
        // The sign-in activity is started asynchronously, so wait until the shadow has recorded
        // it.
        pumpUntil(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // The login must ask with request code 1000 and the sign-in action, and receiveResult
        // routes the answer back by this same intent.
        assertEquals(1000, started.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
        // RESULT_OK is always sent, so the outcome depends only on the extras carried by result.
        activity.receiveResult(started.intent, Activity.RESULT_OK, result);
        pumpUntil(() -> out.get() != null);
        return out.get();
    }

    /**
     * Builds a sign-in answer with an account id and an ID token; the tests expect these back in
     * the user-center body as ThirdUid and ThirdToken.
     */
    private static Intent account(String id, String token) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, token);
    }

    /**
     * Fails with the result's text unless it is a LoginEx, so a success value shows up in the
     * failure message.
     */
    private static int loginErrorCode(Object result) {
        assertTrue(String.valueOf(result), result instanceof ILoginService.LoginEx);
        return ((ILoginService.LoginEx) result).getCode();
    }

    @Test
    public void signInResultLogsInAtTheUserCenter() throws Exception {
        // Observers run off the test thread (see InnerServicesTest), hence the synchronized list.
        List<String> notes = Collections.synchronizedList(new ArrayList<>());
        ServiceFinderProxy.findService(INotifyService.class).observe((tag, message, data) -> notes.add(tag + ":" + message));

        // An account answer gives the value "google", and the first user-center request carries
        // ActionId 10000 plus the answer's id and token.
        assertEquals("google", loginAnswering(account("g-1", "id-token-1")));
        JSONObject params = gateway.server.getReceived("usercenter").get(0).getBodyJson();
        assertEquals(10000, params.getIntValue("ActionId"));
        assertEquals("google", params.getString("UidType"));
        assertEquals("g-1", params.getString("ThirdUid"));
        assertEquals("id-token-1", params.getString("ThirdToken"));
        // The end notice may arrive after the login's value, so wait for it; the start notice must
        // have come by then.
        pumpUntil(() -> notes.contains("social_login_end:GOOGLE"));
        assertTrue(notes.contains("social_login_start:GOOGLE"));

        // An answer with a status extra and no account gives a login error: 16 and 12501 map to
        // LOGIN_THIRD_CANCEL, while 12500 maps to LOGIN_THIRD_ERROR. Each call starts a fresh
        // login on the same service.
        assertEquals(ILoginService.LoginExFactory.LOGIN_THIRD_CANCEL.getCode(),
                loginErrorCode(loginAnswering(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 16))));
        assertEquals(ILoginService.LoginExFactory.LOGIN_THIRD_CANCEL.getCode(),
                loginErrorCode(loginAnswering(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 12501))));
        assertEquals(ILoginService.LoginExFactory.LOGIN_THIRD_ERROR.getCode(),
                loginErrorCode(loginAnswering(new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 12500))));
    }

    @Test
    public void bindModeSendsTheSocialToken() throws Exception {
        // account_system as with "login_bind_mode": true, handed to the login helper's onLoad
        Object helper = ServiceFinderProxy.findService("helper/login", ILoginHelper.class, "");
        // The helper is a dynamic proxy whose handler keeps the implementation in a field named
        // "target"; onLoad is called on that implementation directly. Renaming that field or
        // method breaks this test.
        Object handler = Proxy.getInvocationHandler(helper);
        Field target = handler.getClass().getDeclaredField("target");
        target.setAccessible(true);
        Object impl = target.get(handler);
        Method onLoad = impl.getClass().getDeclaredMethod("onLoad", JSONObject.class);
        onLoad.setAccessible(true);
        onLoad.invoke(impl, JSONObject.parseObject("{\"login_bind_mode\":true}"));

        // Same login path as the first test, but in bind mode the request uses ActionId 10003 and
        // sends the token as SocialToken.
        assertEquals("google", loginAnswering(account("g-2", "id-token-2")));
        JSONObject params = gateway.server.getReceived("usercenter").get(0).getBodyJson();
        assertEquals(10003, params.getIntValue("ActionId"));
        assertEquals("id-token-2", params.getString("SocialToken"));
        assertEquals("g-2", params.getString("ThirdUid"));
    }
}
