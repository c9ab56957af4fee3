/*
 * Checks internal SDK services found through the service finder. It covers notice delivery to
 * observers and storing user and session tokens. It also covers compress and decompress round
 * trips, and the Android life-cycle dispatcher with its background check. Services are looked up
 * by interface, and compress handlers also by group and type name. The life-cycle test sets the
 * process list of a shadowed ActivityManager before the OnStop and OnStart dispatches whose
 * background state it asserts.
 */
package com.dc.angry.inner;

import android.app.ActivityManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.inner.data.compress.CompressException;
import com.dc.angry.inner.service.internal.UserServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class InnerServicesTest {

    @Test
    public void notifyReachesObserversOnWorkerUntilRemoved() throws Exception {
        INotifyService notify = ServiceFinderProxy.findService(INotifyService.class);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // Counts one delivery from each of the two observers registered below.
        CountDownLatch first = new CountDownLatch(2);
        // Kept so observer A can assert it runs on a thread other than the one calling notify.
        Thread caller = Thread.currentThread();
        // observe returns the key that remove takes later. If the thread assertion inside throws,
        // countDown is skipped, so the latch wait times out and fails the test.
        String keyA = notify.observe((tag, message, data) -> {
            assertNotEquals(caller, Thread.currentThread());
            got.add("a:" + tag + ":" + message + ":" + data.getString("k"));
            first.countDown();
        });
        notify.observe((tag, message, data) -> {
            got.add("b:" + tag);
            first.countDown();
        });
        JSONObject data = new JSONObject();
        data.put("k", "v");
        notify.notify("t", "m", data);
        // Delivery is asynchronous, so wait up to five seconds for both observers.
        assertTrue(first.await(5, TimeUnit.SECONDS));
        assertTrue(got.contains("a:t:m:v"));
        assertTrue(got.contains("b:t"));

        notify.remove(keyA);
        got.clear();
        CountDownLatch second = new CountDownLatch(1);
        // Observer B stays registered and adds "b:t2"; this third observer only signals that the
        // second notice was delivered.
        notify.observe((tag, message, d) -> second.countDown());
        notify.notify("t2", "m", data);
        assertTrue(second.await(5, TimeUnit.SECONDS));
        // The latch shows only that the new observer ran; the pause gives a stray call to A time
        // to land before the check.
        Thread.sleep(100);
        // Only entries from A must be missing; entries from B are allowed.
        assertFalse(got.toString(), got.stream().anyMatch(s -> s.startsWith("a:")));
    }

    @Test
    public void userTokenIsStoredAndSessionTokenReadsEmpty() {
        IUserService user = ServiceFinderProxy.findService(IUserService.class);
        user.updateUserToken("refresh-1");
        // A freshly built UserServiceImpl reads the token stored through the found service, so the
        // value is not held per instance.
        assertEquals("refresh-1", new UserServiceImpl().getUserToken());
        // A null session token reads back as an empty string, not null.
        user.updateSessionToken(null);
        assertEquals("", user.getSessionToken());
        user.updateSessionToken("s1");
        assertEquals("s1", user.getSessionToken());
    }

    @Test
    public void compressHandlersRoundTrip() throws Exception {
        byte[] source = "hello hello hello compress".getBytes(StandardCharsets.UTF_8);
        // Each type name picks a handler in the "net" group, and every one must give back equal
        // bytes, including the NONE_COMPRESS pass-through.
        for (String type : Arrays.asList("GZIP", "ZSTD", "NONE_COMPRESS")) {
            ICompressHandler handler = ServiceFinderProxy.findService("net", ICompressHandler.class, type);
            assertArrayEquals(type, source, handler.decompress(handler.compress(source)));
        }
        // Data that is not gzip is refused with the declared exception, not turned into null.
        try {
            // source is plain text, so the GZIP handler must fail with CompressException.
            ServiceFinderProxy.findService("net", ICompressHandler.class, "GZIP").decompress(source);
            fail();
        } catch (CompressException expected) {
        }
    }

    @Test
    public void lifeCycleDispatchesInOrderAndTracksBackground() {
        IAndroidService android = ServiceFinderProxy.findService(IAndroidService.class);
        IAndroidLifeCycle lifeCycle = android.getLifeCycle();
        List<String> order = new ArrayList<>();
        lifeCycle.register(IAndroidLifeCycle.Type.OnDestroy, args -> order.add("1"));
        // The second listener throws; dispatch must still reach the third in registration order,
        // pass along the argument "x", and not let the exception escape.
        lifeCycle.register(IAndroidLifeCycle.Type.OnDestroy, args -> {
            throw new IllegalStateException("boom");
        });
        lifeCycle.register(IAndroidLifeCycle.Type.OnDestroy, args -> order.add("3:" + args[0]));
        lifeCycle.dispatch(IAndroidLifeCycle.Type.OnDestroy, "x");
        assertEquals(Arrays.asList("1", "3:x"), order);

        // An entry for this app's own package with cached importance is the process state the
        // background check is run against.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                android.getApplication().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ShadowActivityManager activityManager =
                Shadows.shadowOf((ActivityManager) android.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setProcesses(Collections.singletonList(process));
        // After OnStop with this process list the service reports background; after OnStart it
        // reports foreground again.
        lifeCycle.dispatch(IAndroidLifeCycle.Type.OnStop);
        assertTrue(android.isAppInBackgroundNow());
        lifeCycle.dispatch(IAndroidLifeCycle.Type.OnStart);
        assertFalse(android.isAppInBackgroundNow());
    }
}
