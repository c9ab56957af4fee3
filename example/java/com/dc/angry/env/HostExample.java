package com.dc.angry.env;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.abs.AbsEnginePlatform;
import com.dc.angry.api.service.internal.ICrossService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part: the game's activity starts the SDK through UnityBridge, and the engine
 * finds services by name through ICrossService, calls them and prints what comes back. The
 * gateway stand-in runs at the config's port. Run from the README ("Start").
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    /** The game's activity. */
    public static class GameActivity extends Activity {
        final UnityBridge bridge = new UnityBridge();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            bridge.init(this);
        }
    }

    private final BlockingQueue<String> engineCalls = new LinkedBlockingQueue<>();
    private ICrossService cross;

    @Test
    public void run() throws Throwable {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        AbsEnginePlatform.EngineEntry entry = (AbsEnginePlatform.EngineEntry) activity.bridge.consume();
        // The engine's callback: every call on an engine object (its observer, task awaits: refs 101..) lands here.
        entry.registerUnityFunc((ref, method, args) -> {
            System.out.println("engine <- ref " + ref + " " + method + " " + Arrays.toString(args));
            engineCalls.add(method);
        });
        cross = entry.getCrossService();

        long notify = call(-1, "findService", "NotifyService", "nil");
        call(notify, "observe", "{\"__ref\":101}");
        call(notify, "notify", "hello", "from the engine", "{\"level\":3}");
        waitFor("call");

        long sdk = call(-1, "findService", "PackageService", "nil");
        call(call(sdk, "initializeSDK", ""), "await", "{\"__ref\":102}");
        waitFor("onSuccess");

        long gatewayService = call(-1, "findService", "GatewayService", "nil");
        call(call(gatewayService, "getRegionList"), "await", "{\"__ref\":103}");
        waitFor("onSuccess");
    }

    /** Calls as the engine does; gives the reference id of a returned native object, else 0. */
    private long call(long ref, String method, String... args) throws Throwable {
        String result = cross.invoke(ref, method, args);
        System.out.println("engine -> ref " + ref + " " + method + " " + Arrays.toString(args) + " = " + result);
        return result != null && result.startsWith("{\"__ref\"") ? JSON.parseObject(result).getLongValue("__ref") : 0;
    }

    /** Runs the main looper until the engine receives method (onError stops the example). */
    private void waitFor(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String got = engineCalls.poll(10, TimeUnit.MILLISECONDS);
            if (method.equals(got)) {
                return;
            }
            if ("onError".equals(got)) {
                throw new AssertionError("the engine got onError");
            }
        }
        throw new AssertionError("the engine got no " + method);
    }
}
