/*
 * Checks that the appsflyer monitor logs nothing until the Android OnCreate lifecycle dispatch,
 * and afterwards maps SDK event names and parameters onto AppsFlyer event types. The test counts
 * AppsFlyerLib's logged events before acting and reads only the entries after that count, so
 * events logged earlier in the same library instance don't shift the indices.
 */
package com.dc.angry.appsflyer;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.internal.IAndroidService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerMonitorTest {

    @Test
    public void eventsMapToAppsFlyerAfterOnCreate() {
        IMonitorService monitor = ServiceFinderProxy.findService(IMonitorService.class, "appsflyer");
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        int before = lib.getLoggedEvents().size();
        JSONObject pay = JSONObject.parseObject("{\"revenue\":4.99,\"currency\":\"USD\"}");
        monitor.doMonitor("pay", "", pay);
        // The pay call before OnCreate logs nothing, and the sublist below expects it not to be
        // replayed either, as its four entries must be exactly the four calls made after dispatch.
        assertEquals(before, lib.getLoggedEvents().size());

        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycle().dispatch(IAndroidLifeCycle.Type.OnCreate);
        assertEquals("test_g1_af_dev_key", lib.getDevKey());
        monitor.doMonitor("pay", "", pay);
        monitor.doMonitor("level", "", JSONObject.parseObject("{\"level_value\":7}"));
        monitor.doMonitor("login", "", JSONObject.parseObject("{\"uid\":\"u1\"}"));
        monitor.doMonitor("tutorial_done", "", JSONObject.parseObject("{\"step\":3}"));
        List<AppsFlyerLib.LoggedEvent> events = lib.getLoggedEvents().subList(before, before + 4);
        assertEquals(AFInAppEventType.PURCHASE, events.get(0).name);
        // Revenue 4.99 arrives as a Float, so it is compared with a tolerance.
        assertEquals(4.99f, (Float) events.get(0).values.get(AFInAppEventParameterName.REVENUE), 0.001f);
        assertEquals("USD", events.get(0).values.get(AFInAppEventParameterName.CURRENCY));
        assertEquals(AFInAppEventType.LEVEL_ACHIEVED, events.get(1).name);
        // level_value 7 is expected as the string "7" under LEVEL, and the login uid becomes
        // CUSTOMER_USER_ID.
        assertEquals("7", events.get(1).values.get(AFInAppEventParameterName.LEVEL));
        assertEquals(AFInAppEventType.LOGIN, events.get(2).name);
        assertEquals("u1", events.get(2).values.get(AFInAppEventParameterName.CUSTOMER_USER_ID));
        // An unmapped name such as tutorial_done passes through as the event name, with its
        // parameters kept as they are, so step stays the integer 3.
        assertEquals("tutorial_done", events.get(3).name);
        assertEquals(3, events.get(3).values.get("step"));

        assertEquals("test_g1_af_dev_key", ServiceFinderProxy.findService(IPluginUniqueService.class, "appsflyer")
                .getPluginExtraInfo().get("dev_key"));
    }
}
