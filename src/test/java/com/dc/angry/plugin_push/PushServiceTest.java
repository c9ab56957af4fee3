/*
 * Robolectric tests of the push service over the stubbed gateway. @Before initializes the SDK and
 * sets a session token. Each test connects with a listener that puts every callback into a
 * blocking queue, then checks the push request, the acknowledgment, incoming messages, the ReCode
 * sent with the next connect, an explicit disconnect, and gateway drops in the foreground and the
 * background. Push requests are filtered from the stub by their Gw-Plugin header, and the
 * connected state is read through reflection from the service's connector field.
 */
package com.dc.angry.plugin_push;

import android.app.ActivityManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.plugin_push.api.IPushConnector;
import com.dc.stubs.gateway.GatewayServerStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * Every wait in this class gives up after 10 seconds.
     */
    private static final long TIMEOUT = 10_000;

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    private IPushService push;
    /* what the listener heard: "connect", "disconnect" or the info's JSON */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Callbacks may come from other threads. The queue keeps them in order for assertHeard to take
     * one at a time.
     */
    private final IPushService.IPushListener listener = new IPushService.IPushListener() {
        @Override
        public void onConnect() {
            heard.add("connect");
        }

        @Override
        public void onDisconnect() {
            heard.add("disconnect");
        }

        @Override
        public void onRespond(String content) {
            heard.add(content);
        }
    };

    /** The app initializes the SDK (connecting the gateway) and logs in. */
    @Before
    public void initializeAndLogIn() throws Exception {
        // Initializing the SDK connects the gateway. The session token is later sent as Jwt in the
        // push body.
        run(ServiceFinderProxy.findService(IPackageService.class).initializeSDK(""));
        ServiceFinderProxy.findService(IUserService.class).updateSessionToken("session-1");
        push = ServiceFinderProxy.findService(IPushService.class);
    }

    @Test
    public void connectSendsEngineDataAndTokenThenHearsAck() throws Exception {
        JSONObject data = new JSONObject();
        data.put("RoleId", "role-7");
        // Fields of the engine data are copied into the push body, for example RoleId.
        push.connectPush(data, listener);

        // The first request with Gw-Plugin "push" is the connect.
        GatewayServerStub.Request request = awaitPushRequest("push", 1);
        assertTrue(request.isOneway());
        assertEquals("v1", request.getHeader("Push-Ver"));
        JSONObject body = request.getBodyJson();
        // The test expects ActId 30000 and AppId 1.
        assertEquals(30000, body.getIntValue("ActId"));
        assertEquals(1, body.getIntValue("AppId"));
        assertEquals("session-1", body.getString("Jwt"));
        assertEquals("role-7", body.getString("RoleId"));
        // A first connect has no ReCode yet.
        assertFalse(body.containsKey("ReCode"));

        // The acknowledgment comes first, then the connector reports connected.
        assertHeard("connect");
        awaitPushConnected(true);
    }

    @Test
    public void pushesReachListenerAndReCodeGoesWithNextConnect() throws Exception {
        connect();
        // A message on channel 1 with code 0 hands its info object to onRespond as a JSON string,
        // and its ReCode "r1" is kept.
        gateway.server.pushChannels.push(1, "{\"code\":0,\"info\":{\"n\":1},\"ReCode\":\"r1\"}");
        assertHeard("{\"n\":1}");
        // A code other than 0 is dropped, its ReCode too.
        gateway.server.pushChannels.push(1, "{\"code\":5,\"info\":{\"n\":2},\"ReCode\":\"r2\"}");
        // The code-5 message before this one was dropped, so the next thing heard is n=3. This
        // message has no ReCode.
        gateway.server.pushChannels.push(1, "{\"code\":0,\"info\":{\"n\":3}}");
        assertHeard("{\"n\":3}");
        // A Gw-Code other than 1 is a disconnect.
        gateway.server.pushChannels.push(302, "");
        assertHeard("disconnect");
        awaitPushConnected(false);

        push.connectPush(new JSONObject(), listener);
        // The reconnect sends "r1", the ReCode of the last code-0 message that carried one.
        assertEquals("r1", awaitPushRequest("push", 2).getBodyJson().getString("ReCode"));
        assertHeard("connect");
    }

    @Test
    public void disconnectSendsCloseAndIsNotReconnectedFromCache() throws Exception {
        connect();
        // An explicit disconnect sends a push-close request.
        push.disconnectPush();
        awaitPushRequest("push-close", 1);
        // Reconnecting from cache after an explicit disconnect sends nothing. The 300 ms sleep
        // gives any request time to arrive before the count.
        ServiceFinderProxy.findService(IPushInnerService.class).connectPushWithCache();
        Thread.sleep(300);
        assertEquals(1, pushRequests("push").size());

        // A later connect is acknowledged anew.
        push.connectPush(new JSONObject(), listener);
        // The second push request, sent after the explicit disconnect.
        awaitPushRequest("push", 2);
        assertHeard("connect");
    }

    @Test
    public void gatewayDropIsHeardOnlyInForeground() throws Exception {
        connect();
        // A drop in the foreground reaches the listener.
        gateway.server.dropConnections();
        assertHeard("disconnect");

        connect();
        setBackground(true);
        // In the background a drop only changes the connector state. The listener hears nothing
        // within 300 ms.
        gateway.server.dropConnections();
        awaitPushConnected(false);
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        // Back in the foreground the gateway's wakeup calls connectPushWithCache, which reconnects.
        setBackground(false);
        assertHeard("connect");
        // There are three push requests: two explicit connects and the reconnect after returning
        // to the foreground.
        assertEquals(3, pushRequests("push").size());
    }

    // ---------------------------------------------------------------- helpers

    private void connect() throws Exception {
        // Counting the existing requests first lets this helper be called after earlier connects.
        int before = pushRequests("push").size();
        push.connectPush(new JSONObject(), listener);
        awaitPushRequest("push", before + 1);
        assertHeard("connect");
        awaitPushConnected(true);
    }

    private void assertHeard(String expected) throws InterruptedException {
        // poll returns null on timeout, so a missing callback shows up as expected-versus-null.
        assertEquals(expected, heard.poll(TIMEOUT, TimeUnit.MILLISECONDS));
    }

    private List<GatewayServerStub.Request> pushRequests(String plugin) {
        // Takes the stub's received list for an empty path and keeps only the requests whose
        // Gw-Plugin header equals plugin.
        List<GatewayServerStub.Request> result = gateway.server.getReceived("");
        result.removeIf(r -> !plugin.equals(r.getHeader("Gw-Plugin")));
        return result;
    }

    /** The count-th push request of that Gw-Plugin. */
    private GatewayServerStub.Request awaitPushRequest(String plugin, int count) throws Exception {
        // Polls every 20 ms until count requests exist or the time runs out, then returns the
        // count-th one, counting from 1.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (pushRequests(plugin).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<GatewayServerStub.Request> requests = pushRequests(plugin);
        assertTrue(plugin + " requests: " + requests.size(), requests.size() >= count);
        return requests.get(count - 1);
    }

    private void awaitPushConnected(boolean expected) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls the connector every 20 ms until its state matches, then asserts once more so a
        // timeout fails.
        while (connector().isPushConnected() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, connector().isPushConnected());
    }

    /**
     * Unwraps the service proxy to its target, then reads PushServiceImpl's private connector
     * field from it.
     */
    private IPushConnector connector() throws Exception {
        Object service = ServiceFinderProxy.findService(IPushService.class);
        Object handler = Proxy.getInvocationHandler(service);
        Field target = handler.getClass().getDeclaredField("target");
        target.setAccessible(true);
        Field connector = PushServiceImpl.class.getDeclaredField("connector");
        connector.setAccessible(true);
        return (IPushConnector) connector.get(target.get(handler));
    }

    private void setBackground(boolean background) {
        IAndroidService android = ServiceFinderProxy.findService(IAndroidService.class);
        // Robolectric's ActivityManager shadow is given one process for this package, with
        // importance CACHED for background or FOREGROUND otherwise.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                android.getApplication().getPackageName(), 1, null);
        process.importance = background
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        Shadows.shadowOf((ActivityManager) android.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // OnStop or OnStart is then sent through the SDK lifecycle, so a check of process
        // importance sees the same state as the event.
        android.getLifeCycle().dispatch(background ? IAndroidLifeCycle.Type.OnStop : IAndroidLifeCycle.Type.OnStart);
    }

    /** Runs a task to its end, idling the main looper meanwhile. */
    private static <T> T run(ITask<T> task) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // A success value is wrapped in a one-element array so a null result can be told apart
        // from an unfinished task, and a Throwable error from a value.
        task.await(v -> result.set(new Object[]{v}), e -> result.set(e));
        long end = System.currentTimeMillis() + TIMEOUT;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Object got = result.get();
        // A task error fails the test as an AssertionError that wraps the error.
        if (got instanceof Throwable) {
            throw new AssertionError(got);
        }
        // A null here means the task did not finish within TIMEOUT.
        assertTrue("task timed out", got != null);
        @SuppressWarnings("unchecked") T value = (T) ((Object[]) got)[0];
        return value;
    }
}
