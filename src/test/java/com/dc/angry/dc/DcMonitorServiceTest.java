/*
 * Tests the dianchu monitor service against the GatewayServerStub: one-time custom events keyed by
 * event id and role, extension events, keeping and replaying failed sends through the events
 * store's unsend_events entry, and one activation per region. Each test initializes the SDK, which
 * connects the default gateway, then polls with waitFor, which idles Robolectric's main looper
 * between checks so callbacks posted there run. Results are read both from what AdTraceHandler
 * took and from every request that reached the server.
 */
package com.dc.angry.dc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.stubs.gateway.AdTraceHandler;
import com.dc.stubs.gateway.GatewayServerStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import static com.dc.stubs.gateway.AdTraceHandler.ACTIVE_EVENT;
import static com.dc.stubs.gateway.AdTraceHandler.CUSTOM_EVENT;
import static com.dc.stubs.gateway.AdTraceHandler.EXTENSION_EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DcMonitorServiceTest {

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    /** Runs the main looper until cond holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before the first check lets callbacks already posted to the main looper run,
            // so a condition they satisfy passes without any sleep.
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Initializes the SDK as the game does, which connects the default gateway. */
    public static void initSdk() throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        ServiceFinderProxy.findService(IPackageService.class).initializeSDK("").await(out::set, out::set);
        waitFor("SDK init", 20000, () -> out.get() != null);
        // The same setter receives value and error, so this assert is what tells success,
        // AngryVoid.instance, from a failure object.
        assertEquals(AngryVoid.instance, out.get());
    }

    private AdTraceHandler adTrace() {
        return gateway.server.adTrace;
    }

    private static JSONObject unsent() {
        // unsend_events holds a JSON object keyed by event id; the default "{}" makes an absent
        // entry parse to an empty object.
        return JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
    }

    /** Drops the gateway link from the server's side and connects again. */
    private static void reconnect(GatewayStubRule gateway) throws InterruptedException {
        gateway.server.dropConnections();
        AtomicReference<Object> out = new AtomicReference<>();
        // The server-side drop is not awaited; this explicit connect and its Unit result mark the
        // new link as up.
        ServiceFinderProxy.findService(IGatewayInnerService.class).startConnectDefaultGateway().await(out::set, out::set);
        waitFor("reconnect", 20000, () -> out.get() != null);
        assertEquals(Unit.INSTANCE, out.get());
    }

    /** The sends of custom_event with that event id that reached the server (taken or not). */
    private long received(String eventId) {
        // Counts requests that reached the server, including ones a replaced handler answered with
        // an error; taken counts only those AdTraceHandler accepted.
        return gateway.server.getReceived(AdTraceHandler.SERVICE + "/" + CUSTOM_EVENT).stream()
                .filter(r -> eventId.equals(r.getBodyJson().getString("event_id"))).count();
    }

    private long taken(String eventId) {
        return adTrace().getTaken(CUSTOM_EVENT).stream().filter(e -> eventId.equals(e.getString("event_id"))).count();
    }

    private static JSONObject extra(String roleId, Boolean isRepeat) {
        JSONObject extra = new JSONObject();
        extra.put("role_id", roleId);
        if (isRepeat != null) {
            extra.put("isRepeat", isRepeat);
        }
        return extra;
    }

    @Test
    public void doMonitorSendsCustomEventsOnceAndExtensionEvents() throws Exception {
        initSdk();
        IMonitorService dc = ServiceFinderProxy.findService(IMonitorService.class, "dianchu");
        dc.doMonitor("first_pay", "event_50", extra("42", null));
        // event_5042 is the event id followed by role_id 42; the events store holds 1 under it
        // once the event is sent.
        waitFor("sent mark", 10000, () -> PreferManager.useEvents().get("event_5042", 0) == 1);
        JSONObject sent = adTrace().getTaken(CUSTOM_EVENT).stream()
                .filter(e -> "event_50".equals(e.getString("event_id"))).findFirst().get();
        assertEquals("event_50", sent.getString("event_id"));
        assertEquals("first_pay", sent.getString("event_name"));
        assertEquals(DeviceUtil.getDeviceId(), sent.getString("device_id"));
        assertEquals("test_g1_ad_uuid", sent.getString("ad_uuid"));
        assertEquals("test_g1_channel", sent.getString("channel_id"));
        assertEquals(0, sent.getIntValue("os"));

        // The same id and role only once, unless isRepeat; another role is another event; a null id is dropped.
        dc.doMonitor("first_pay", "event_50", extra("42", null));
        dc.doMonitor("first_pay", "event_50", extra("42", true));
        dc.doMonitor("first_pay", "event_50", extra("43", false));
        dc.doMonitor("first_pay", null, extra("44", true));
        dc.doMonitor("dc_extension", "ext_1", null);
        // Of the event_50 calls, the first, the isRepeat true one and the role 43 one go out,
        // giving three taken; the plain repeat and the null-id call are dropped, and the extension
        // event goes to its own endpoint.
        waitFor("all sent", 10000, () -> taken("event_50") == 3 && adTrace().getTaken(EXTENSION_EVENT).size() == 1);
        JSONObject extension = adTrace().getTaken(EXTENSION_EVENT).get(0);
        assertEquals("test_g1_app_key", extension.getString("app_key"));
        assertEquals("1", extension.getString("logical_region_id"));
        assertNull(extension.get("event_id"));
        // The pause lets any extra send reach the server, so the received count confirms nothing
        // went out beyond the three taken.
        Thread.sleep(200);
        assertEquals(3, received("event_50"));
    }

    @Test
    public void failedSendIsKeptUntilReplayedOnConnectOrRetried() throws Exception {
        // Retries left sleeping by earlier tests would write this app's unsent store when they wake.
        waitFor("earlier retries ended", 80000, DcMonitorServiceTest::noRetrySleeping);
        initSdk();
        IMonitorService dc = ServiceFinderProxy.findService(IMonitorService.class, "dianchu");
        // Sends of event_60, event_61 and event_62 fail twice; the unsent store is read as each arrives.
        Map<String, AtomicInteger> failures = new ConcurrentHashMap<>();
        failures.put("event_60", new AtomicInteger(2));
        failures.put("event_61", new AtomicInteger(2));
        failures.put("event_62", new AtomicInteger(2));
        List<String> keptAtSend = new CopyOnWriteArrayList<>();
        // Replaces AdTraceHandler for custom events: each request records its event id with the
        // unsend_events text at arrival, fails while that id's counter is above zero, and
        // otherwise goes to adTrace to be taken.
        gateway.server.setHandler(AdTraceHandler.SERVICE + "/" + CUSTOM_EVENT, request -> {
            String id = request.getBodyJson().getString("event_id");
            keptAtSend.add(id + PreferManager.useEvents().get("unsend_events", "{}"));
            AtomicInteger left = failures.get(id);
            // getAndDecrement reads 2 then 1 as failures, so each listed id fails exactly twice
            // and its third send is taken; ids not in the map pass straight through.
            return left != null && left.getAndDecrement() > 0
                    ? new GatewayServerStub.Reply(GatewayServerStub.CODE_SERVER_ERROR, "send failed")
                    : adTrace().handle(request);
        });

        // After the first failure the event is kept; the second attempt fails too.
        dc.doMonitor("lost", "event_60", null);
        // Both conditions are needed: two received sends show the second attempt ran, and the
        // stored entry shows the failure was kept.
        waitFor("kept", 15000, () -> received("event_60") == 2 && unsent().containsKey("event_60"));
        // A later connect sends it again and removes it.
        reconnect(gateway);
        waitFor("replayed", 25000, () -> !unsent().containsKey("event_60")
                && PreferManager.useEvents().get("event_60", 0) == 1);
        assertEquals(1, taken("event_60"));

        // Kept after the first failure, and the retry that succeeds removes it, not another send's entry.
        dc.doMonitor("lost", "event_61", null);
        Thread.sleep(1000);
        dc.doMonitor("lost", "event_62", null);
        waitFor("retried", 25000, () -> taken("event_62") == 1 && !unsent().containsKey("event_62"));
        // event_61 found its own entry in the store on at least one send, which shows it was kept
        // after its first failure.
        assertTrue(keptAtSend.stream().anyMatch(s -> s.startsWith("event_61") && s.contains("\"event_61\"")));
        String lastOf62 = keptAtSend.stream().filter(s -> s.startsWith("event_62")).reduce((a, b) -> b).get();
        // event_62's last, successful send still saw its own entry, so the entry removed
        // afterwards is its own and not event_61's.
        assertTrue(lastOf62, lastOf62.contains("\"event_62\""));
        assertEquals(1, taken("event_61"));
        // event_60's retry ends at its next wake-up, as the event counts as sent by then.
        waitFor("retries ended", 20000, DcMonitorServiceTest::noRetrySleeping);
        assertEquals(1, taken("event_60"));
    }

    private static boolean noRetrySleeping() {
        // A retry counts as any live thread with a DcMonitorService frame on its stack, which
        // covers retries sleeping between attempts.
        return Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(DcMonitorService.class.getName())));
    }

    @Test
    public void eachConnectActivatesItsRegionOnce() throws Exception {
        initSdk();
        waitFor("activation", 10000, () -> PreferManager.useEvents().get("isactivity1", false));
        JSONObject active = adTrace().getTaken(ACTIVE_EVENT).get(0);
        assertEquals(DeviceUtil.getDeviceId(), active.getString("device_id"));
        assertEquals("test_g1_ad_uuid", active.getString("ad_uuid"));
        assertEquals("test_g1_channel", active.getString("channel_id"));

        reconnect(gateway);
        // Another region is activated once on its own.
        AtomicReference<Object> chosen = new AtomicReference<>();
        // Choosing the Europe region makes the next activation use region 2, stored as isactivity2
        // and sent with a Gw-Key ending in 2.
        ServiceFinderProxy.findService(IGatewayService.class).chooseRegion("Europe").await(chosen::set, chosen::set);
        waitFor("region 2 activation", 15000, () -> PreferManager.useEvents().get("isactivity2", false));
        reconnect(gateway);
        Thread.sleep(200);
        List<GatewayServerStub.Request> sent = gateway.server.getReceived(AdTraceHandler.SERVICE + "/" + ACTIVE_EVENT);
        // Two reconnects happen, yet only two active sends: one per region, so reconnecting to an
        // already activated region sends nothing.
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).getHeader("Gw-Key").endsWith("2"));
    }
}
