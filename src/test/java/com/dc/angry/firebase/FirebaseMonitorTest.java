/*
 * Shows that the Firebase monitor logs nothing until the Android lifecycle has dispatched
 * OnCreate, and after that maps pay, level and login to standard Firebase events and passes any
 * other name through unchanged. The count of events logged before the test is taken first, so only
 * entries added by this test are read.
 */
package com.dc.angry.firebase;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMonitorTest {

    @Test
    public void eventsMapToFirebaseAfterOnCreate() {
        IMonitorService monitor = ServiceFinderProxy.findService(IMonitorService.class, "firebase");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The analytics instance is shared for the application, so earlier entries are skipped by
        // offset.
        int before = analytics.getLoggedEvents().size();
        JSONObject pay = JSONObject.parseObject("{\"revenue\":4.99,\"currency\":\"USD\"}");
        monitor.doMonitor("pay", "", pay);
        // Before OnCreate, the pay event is dropped and the count stays the same.
        assertEquals(before, analytics.getLoggedEvents().size());

        // Dispatching OnCreate through IAndroidService's lifecycle is what enables logging.
        ServiceFinderProxy.findService(IAndroidService.class).getLifeCycle().dispatch(IAndroidLifeCycle.Type.OnCreate);
        monitor.doMonitor("pay", "", pay);
        monitor.doMonitor("level", "", JSONObject.parseObject("{\"level_value\":7}"));
        monitor.doMonitor("login", "", JSONObject.parseObject("{\"uid\":\"u1\"}"));
        monitor.doMonitor("tutorial_done", "", JSONObject.parseObject("{\"step\":3}"));
        // Four events are expected: one for each doMonitor call made after OnCreate.
        List<FirebaseAnalytics.LoggedEvent> events = analytics.getLoggedEvents().subList(before, before + 4);
        assertEquals(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, events.get(0).name);
        // Revenue is logged as the float "value", for example 4.99, with its currency.
        assertEquals(4.99f, events.get(0).params.getFloat("value"), 0.001f);
        assertEquals("USD", events.get(0).params.getString("currency"));
        assertEquals(FirebaseAnalytics.Event.LEVEL_UP, events.get(1).name);
        assertEquals("7", events.get(1).params.getString("level"));
        assertEquals(FirebaseAnalytics.Event.LOGIN, events.get(2).name);
        assertEquals("u1", events.get(2).params.getString("uid"));
        Bundle other = events.get(3).params;
        assertEquals("tutorial_done", events.get(3).name);
        // A custom event keeps its name and logs each parameter as a string, so 3 is stored as
        // "3".
        assertEquals("3", other.getString("step"));
    }
}
