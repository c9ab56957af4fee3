/*
 * Checks that login and purchase notifications sent through INotifyService become monitor reports.
 * The test reads the DCEventManagerImpl instance out of its service proxy by reflection and
 * replaces its two monitors with recorders. The primary recorder also forwards to the original
 * monitor. After eight notifications it waits for six primary and two adjust reports, compares
 * them as sets of "id:reserve1" strings, and then waits for the gateway stub's ad-trace service to
 * have taken a custom_event for each expected id.
 */
package com.dc.angry.plugin_push_statistics;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.stubs.gateway.AdTraceHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.dc.angry.dc.DcMonitorServiceTest.initSdk;
import static com.dc.angry.dc.DcMonitorServiceTest.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DCEventManagerTest {

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    @Test
    public void notificationsBecomeMonitorReports() throws Exception {
        initSdk();
        // The service comes back as a java.lang.reflect.Proxy, and its handler keeps the real
        // object in a private field named "target". If that field is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Object handler = Proxy.getInvocationHandler(ServiceFinderProxy.findService(IDCEventManagerService.class));
        Field target = handler.getClass().getDeclaredField("target");
        target.setAccessible(true);
        DCEventManagerImpl manager = (DCEventManagerImpl) target.get(handler);
        // Reports to "dianchu" are seen on their way to the real monitor; an "adjust" monitor is bound.
        IMonitorService dianchu = manager.primaryMonitor;
        List<String> primary = new CopyOnWriteArrayList<>();
        List<String> adjust = new CopyOnWriteArrayList<>();
        // The primary recorder hands each report on to the original monitor after recording it.
        // Without that, nothing reaches the ad-trace stub and the final wait fails.
        manager.primaryMonitor = (name, id, extra) -> {
            primary.add(id + ":" + extra.getString("reserve1"));
            dianchu.doMonitor(name, id, extra);
        };
        // The adjust monitor is only recorded and forwards nothing.
        manager.adjustMonitor = (name, id, extra) -> adjust.add(id + ":" + extra.getString("reserve1"));

        INotifyService notify = ServiceFinderProxy.findService(INotifyService.class);
        notify.notify("device_login_start", "DEVICE", null);
        notify.notify("device_login_end", "DEVICE", null);
        notify.notify("social_login_start", "GOOGLE", null);
        notify.notify("social_login_end", "GOOGLE", null);
        // Only this FLEXION purchase is expected to produce a report (event_26:flexion). The
        // FACEBOOK purchase and "something_else" are expected to add none. That is why eight calls
        // yield six primary reports.
        notify.notify("pay_purchase_success", "FLEXION", new JSONObject());
        notify.notify("social_login_end", "FACEBOOK", null);
        notify.notify("pay_purchase_success", "FACEBOOK", null);
        notify.notify("something_else", "GOOGLE", null);
        // The wait counts reports but does not check their content. The set comparisons below
        // check which reports arrived.
        waitFor("reports", 10000, () -> primary.size() == 6 && adjust.size() == 2);
        // Observers run on workers, so the reports come in any order.
        assertEquals(new HashSet<>(Arrays.asList("event_9:null", "event_10:null", "event_11:google", "event_12:google",
                "event_26:flexion", "event_12:facebook")), new HashSet<>(primary));
        // For example, social_login_end with GOOGLE should appear as event_12:google here and as
        // google_login:google in the adjust set.
        assertEquals(new HashSet<>(Arrays.asList("guest_login:null", "google_login:google")), new HashSet<>(adjust));
        // The "dianchu" reports reach the ad-trace service.
        List<String> ids = Arrays.asList("event_9", "event_10", "event_11", "event_12", "event_26");
        // event_12 is sent twice, once with GOOGLE and once with FACEBOOK, so six reports cover
        // five distinct ids. containsAll still accepts any other ids taken.
        waitFor("sent", 10000, () -> gateway.server.adTrace.getTaken(AdTraceHandler.CUSTOM_EVENT).stream()
                .map(e -> e.getString("event_id")).collect(Collectors.toSet()).containsAll(ids));
    }
}
