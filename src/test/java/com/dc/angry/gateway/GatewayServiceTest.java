/*
 * Tests the default gateway service over TCP against the stub server from GatewayStubRule.
 * connect() registers a monitor that counts connects and disconnects, starts the default gateway
 * and checks that the connector is up. Reflection reads the connector behind the service's proxy
 * to check its state and to change its request timeout. The tests cover the handshake and region
 * pick, compressed and encrypted requests, timeouts and dropped links, region changes and one-off
 * links, moving the link by hand, and upkeep driven by connectivity broadcasts and time spent in
 * the background.
 */
package com.dc.angry.gateway;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IGatewayService.GatewayEx;
import com.dc.angry.api.service.external.IGatewayService.GatewayExFactory;
import com.dc.angry.api.service.external.IGatewayService.GatewayRequestInfo;
import com.dc.angry.api.service.external.IGatewayService.GatewayRespondInfo;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.env.UnityBridge;
import com.dc.angry.gateway.api.IGatewayTcpConnector;
import com.dc.angry.gateway.bean.TcpClientConfig;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.stubs.gateway.GatewayServerStub;
import com.dianchu.chaosgateway.MessageProtos;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static com.dc.angry.Pump.run;
import static com.dc.angry.Pump.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    /**
     * Resolved when the test instance is constructed; the link itself is opened only when a test
     * calls connect().
     */
    private final IGatewayService service = ServiceFinderProxy.findService(IGatewayService.class);
    private final IGatewayInnerService inner = ServiceFinderProxy.findService(IGatewayInnerService.class);
    /**
     * Counted by the monitor below; the tests wait on exact counts, for example 1 after a drop and
     * 2 after a reconnect.
     */
    private final AtomicInteger connects = new AtomicInteger();
    private final AtomicInteger disconnects = new AtomicInteger();

    private final IGatewayTcpMonitor monitor = new IGatewayTcpMonitor() {
        @Override
        public void onConnected() {
            connects.incrementAndGet();
        }

        @Override
        public void onDisconnected() {
            disconnects.incrementAndGet();
        }
    };

    // ---------------------------------------------------------------- helpers



    private static void assertGatewayEx(Object result, GatewayExFactory kind, Integer pluginCode) {
        assertTrue(String.valueOf(result), result instanceof GatewayEx);
        assertEquals(kind.getCode(), ((GatewayEx) result).getCode());
        // A null pluginCode means the error carries no plugin code.
        assertEquals(pluginCode, ((GatewayEx) result).getPluginCode());
    }

    private static Object field(Object o, String name) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /** The default connector behind the service's proxy. */
    private IGatewayTcpConnector connector() throws Exception {
        Object handler = Proxy.getInvocationHandler(service);
        // The handler's "target" is the service implementation, and its "tcpConnector" field is
        // the link used for the default gateway.
        return (IGatewayTcpConnector) field(field(handler, "target"), "tcpConnector");
    }

    private void connect() throws Exception {
        // The monitor is registered before connecting, so the first onConnected is counted.
        inner.registerGatewayMonitor(monitor);
        Object result = run(inner.startConnectDefaultGateway());
        // run hands back an error object on failure, so any Throwable here means the connection
        // failed.
        assertFalse(String.valueOf(result), result instanceof Throwable);
        assertTrue(connector().isConnectedNow());
    }

    private static GatewayRequestInfo request(String httpPath, String body, MessageProtos.CompressType compress) {
        GatewayRequestInfo request = new GatewayRequestInfo();
        request.servicePath = "test";
        request.httpPath = httpPath;
        // method mirrors httpPath; the stub routes by servicePath and httpPath, so "Echo" is
        // handled at "test/Echo".
        request.method = httpPath;
        request.compressMethod = compress;
        request.setBody(body);
        return request;
    }

    /**
     * The stub answers this route with the region that served the request, which shows which link
     * carried it.
     */
    private static GatewayRequestInfo retailInfo() {
        GatewayRequestInfo request = new GatewayRequestInfo();
        request.servicePath = "approute";
        request.httpPath = "GetClientRetailInfo";
        return request;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void connectHandshakesOptimizesRegionAndTellsMonitors() throws Exception {
        List<String> tags = Collections.synchronizedList(new ArrayList<>());
        ServiceFinderProxy.findService(INotifyService.class).observe((tag, message, data) -> tags.add(tag));
        connect();
        // At least one handshake must have happened; region optimization may open more than one.
        assertTrue(gateway.server.getHandshakeCount() >= 1);
        pumpUntil(() -> tags.contains("region_get_end"));
        // The start tag must come before the end tag, and connects stays at 1 after the region
        // step.
        assertTrue(tags.indexOf("region_get_start") < tags.indexOf("region_get_end"));
        assertEquals(1, connects.get());
        assertEquals("Asia", service.getCurrentRegion().regionName);
    }

    @Test
    public void distributeSendsCompressedEncryptedBodyAndDecodesReply() throws Exception {
        connect();
        // The reply wraps whatever body the stub decoded, so a round trip shows both directions.
        gateway.server.setHandler("test/Echo", r -> GatewayServerStub.Reply.ok("{\"echo\":" + r.getBody() + "}"));
        for (MessageProtos.CompressType compress : Arrays.asList(MessageProtos.CompressType.GZIP, MessageProtos.CompressType.ZSTD)) {
            // Cleared on each pass so that get(0) is this pass's request.
            gateway.server.clearReceived();
            GatewayRespondInfo reply = (GatewayRespondInfo) run(service.distribute(request("Echo", "{\"n\":\"" + compress + "\"}", compress)));
            assertEquals("{\"echo\":{\"n\":\"" + compress + "\"}}", reply.body);
            GatewayServerStub.Request got = gateway.server.getReceived("test/Echo").get(0);
            assertEquals(compress, got.getCompress());
            // The stub sees the decoded body; the raw message bytes must not contain the plain
            // JSON, which shows the body was transformed before sending.
            assertEquals(MessageProtos.DataHandleType.AES_HANDLE, got.getDataHandle());
            assertEquals("{\"n\":\"" + compress + "\"}", got.getBody());
            assertFalse(got.getMessage().getBody().toStringUtf8().contains("\"n\""));
        }
        // A null request fails with the parameter error and no plugin code.
        assertGatewayEx(run(service.distribute(null)), GatewayExFactory.SG_GATEWAY_PARAM_ERROR, null);
    }

    @Test
    public void pendingRequestsFailOnTimeoutAndWhenServerDrops() throws Exception {
        connect();
        // Returning null means the stub never replies, so the request stays pending.
        gateway.server.setHandler("test/Hang", r -> null);
        ((TcpClientConfig) field(connector(), "tcpConfig")).request_timeout = 300;
        assertGatewayEx(run(service.distribute(request("Hang", "{}", MessageProtos.CompressType.GZIP))),
                GatewayExFactory.SG_GATEWAY_REQUEST_ERROR, 905);

        ((TcpClientConfig) field(connector(), "tcpConfig")).request_timeout = 15000;
        gateway.server.clearReceived();
        AtomicReference<Object> out = new AtomicReference<>();
        service.distribute(request("Hang", "{}", MessageProtos.CompressType.GZIP)).await(out::set, out::set);
        // Waits until the stub holds the request, so the drop hits a request that is still
        // pending.
        pumpUntil(() -> !gateway.server.getReceived("test/Hang").isEmpty());
        gateway.server.dropConnections();
        pumpUntil(() -> out.get() != null);
        // A dropped link fails the pending request as SG_GATEWAY_DISCONNECT with plugin code 911,
        // and the monitor then sees exactly one disconnect.
        assertGatewayEx(out.get(), GatewayExFactory.SG_GATEWAY_DISCONNECT, 911);
        pumpUntil(() -> disconnects.get() == 1);
        assertFalse(connector().isConnectedNow());
    }

    @Test
    public void regionsListChooseAndDistributeTo() throws Exception {
        connect();
        assertEquals(Arrays.asList("Asia", "Europe"), run(service.getRegionList()));

        int handshakes = gateway.server.getHandshakeCount();
        // Choosing a region reconnects with exactly one new handshake and stores the region name
        // under "dcRegionName" in the default preferences.
        run(service.chooseRegion("Europe"));
        assertEquals(handshakes + 1, gateway.server.getHandshakeCount());
        assertEquals("Europe", service.getCurrentRegion().regionName);
        assertTrue(PreferManager.useDefault().get("dcRegionName", "").contains("Europe"));
        GatewayRespondInfo info = (GatewayRespondInfo) run(service.distribute(retailInfo()));
        assertEquals("Europe", info.getBodyAsObject().getJSONObject("Data").getString("Region"));

        // An empty name is a parameter error; an unknown region is a route error with plugin code
        // 910.
        assertGatewayEx(run(service.chooseRegion("")), GatewayExFactory.GATEWAY_PARAM_ERROR, null);
        assertGatewayEx(run(service.chooseRegion("Nowhere")), GatewayExFactory.GATEWAY_ROUTE_ERROR, 910);

        // Another region's request goes over a one-off link; the default one stays where it is.
        info = (GatewayRespondInfo) run(service.distributeTo(retailInfo(), "Asia"));
        assertEquals("Asia", info.getBodyAsObject().getJSONObject("Data").getString("Region"));
        List<GatewayServerStub.Request> got = gateway.server.getReceived("approute/GetClientRetailInfo");
        // The two requests arrived over different connections.
        assertNotSame(got.get(0).getConnection(), got.get(1).getConnection());
        assertEquals("Europe", service.getCurrentRegion().regionName);
    }

    @Test
    public void manualUpdateGatewayMovesTheLink() throws Exception {
        connect();
        // A second stub server, closed by try-with-resources when the block ends.
        try (GatewayServerStub other = new GatewayServerStub(0).start()) {
            inner.manualUpdateGateway(other.getHost(), String.valueOf(other.getPort()), "");
            // Moving the link closes the old one and counts as the monitor's second connect.
            pumpUntil(() -> connects.get() == 2);
            assertTrue(connector().isConnectedNow());
            assertEquals(String.valueOf(other.getPort()), inner.getDefaultPort());
            assertEquals(1, other.getHandshakeCount());
            run(service.distribute(retailInfo()));
            // The next request goes to the new server, which has seen exactly one handshake.
            assertEquals(1, other.getReceived("approute/GetClientRetailInfo").size());
        }
    }

    // ---------------------------------------------------------------- upkeep

    private static void setNetwork(boolean connected) {
        // Sets the shadow's active network to a wifi link that is either connected or
        // disconnected.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void connectivityBroadcastDisconnectsAndReconnectsOnceInitialized() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The bridge is initialized on this activity so that connectivity broadcasts sent through
        // it reach the gateway.
        new UnityBridge().init(activity);
        connect();

        // Before the package is initialized a broadcast changes nothing.
        setNetwork(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(connector().isConnectedNow());

        // Initializing with an empty path only needs to produce an outcome; what matters is that
        // isInitialized becomes true.
        assertNotNull(run(ServiceFinderProxy.findService(IPackageService.class).initializeSDK("")));
        assertTrue(ServiceFinderProxy.findService(IPackageService.class).isInitialized());

        // The same network-down broadcast now disconnects the link.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pumpUntil(() -> disconnects.get() == 1);
        // The server side must also have closed its connections.
        pumpUntil(() -> gateway.server.getConnections().isEmpty());
        assertFalse(connector().isConnectedNow());

        setNetwork(true);
        int handshakes = gateway.server.getHandshakeCount();
        // A network-up broadcast reconnects with one new handshake, so connects reaches 2.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pumpUntil(() -> connects.get() == 2);
        assertTrue(connector().isConnectedNow());
        assertEquals(handshakes + 1, gateway.server.getHandshakeCount());
    }

    @Test
    public void backgroundTimeoutDropsLiveLink() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        new UnityBridge().init(controller.get());
        connect();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        // Marking the process as cached makes the app count as being in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Stopping the activity is what starts the background timer.
        controller.stop();

        // After 100 seconds the link is still up; after another 30 seconds it has been dropped, so
        // the timeout lies between 100 and 130 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertTrue(connector().isConnectedNow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        pumpUntil(() -> disconnects.get() == 1);
        assertFalse(connector().isConnectedNow());
    }
}
