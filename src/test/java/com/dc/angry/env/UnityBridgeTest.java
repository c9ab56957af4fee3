/*
 * Drives the engine side of the bridge. In setup it builds GameActivity, takes the EngineEntry
 * from the activity's bridge, registers a callback that queues each message as text, and keeps the
 * ICrossService. Tests call services through invoke with a numeric reference and a method name;
 * objects come back as JSON carrying "__ref", which later invoke, unRef and getObjNameByRef calls
 * use. Callbacks to the engine are delivered on the main looper, so received() idles it before
 * reading the queue. The last test registers a stub IPayService to show that a second pay is
 * refused while an earlier one is still unsettled.
 */
package com.dc.angry.env;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GameActivity;
import com.dc.angry.api.abs.AbsEnginePlatform;
import com.dc.angry.api.aop.interfaces.IInvokeHandler;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.ICrossService;
import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The engine's side: the game's activity starts the bridge, the engine hands in its callback and
 * calls services by reference and method name through ICrossService.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /** What the engine receives, as "ref method arg|arg" (a task's onSubscribe left out). */
    private final BlockingQueue<String> engine = new LinkedBlockingQueue<>();
    /**
     * Set afresh by startGame before every test.
     */
    private ICrossService cross;

    @Before
    public void startGame() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // consume() hands out the bridge's entry object, which is cast to the engine-facing
        // EngineEntry.
        AbsEnginePlatform.EngineEntry entry = (AbsEnginePlatform.EngineEntry) activity.bridge.consume();
        entry.registerUnityFunc((ref, method, args) -> {
            // onSubscribe is dropped, so the queue holds only calls and outcomes, one per message.
            if (!method.equals("onSubscribe")) {
                // For example, ref 42 calling "call" with tag, msg and {"k":"v"} is queued as "42
                // call tag|msg|{\"k\":\"v\"}".
                engine.add(ref + " " + method + " " + String.join("|", args));
            }
        });
        cross = entry.getCrossService();
    }

    private long findService(String... args) throws Throwable {
        // Ref -1 addresses top-level calls such as findService; the reply's "__ref" is the handle
        // for later invoke calls on that service.
        return JSON.parseObject(cross.invoke(-1, "findService", args)).getLongValue("__ref");
    }

    private String received() throws InterruptedException {
        // Runs any callbacks posted to the main looper first. poll then waits up to 5 seconds and
        // gives null if nothing arrives, which makes the caller's assertEquals fail.
        ShadowLooper.idleMainLooper();
        return engine.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void findServiceAndObserveNotify() throws Throwable {
        long notify = findService("NotifyService", "nil");
        // The engine passes its own callback as a reference object; 42 is the engine's id, and it
        // is echoed back as the target ref.
        cross.invoke(notify, "observe", new String[]{"{\"__ref\":42}"});
        JSONObject data = new JSONObject();
        data.put("k", "v");
        // A notify raised from the Java side reaches the engine observer as a "call" on ref 42.
        ServiceFinderProxy.findService(INotifyService.class).notify("tag", "msg", data);
        assertEquals("42 call tag|msg|{\"k\":\"v\"}", received());
    }

    @Test
    public void taskAwaitBringsSuccessOrError() throws Throwable {
        // The package service's method returns a task, which comes back as a reference rather than
        // a value.
        String task = cross.invoke(findService("PackageService", "nil"), "getPackageLanguageList", new String[0]);
        // Awaiting with callback ref 7 makes the outcome arrive as "7 onSuccess" followed by the
        // JSON list of languages.
        cross.invoke(JSON.parseObject(task).getLongValue("__ref"), "await", new String[]{"{\"__ref\":7}"});
        assertEquals("7 onSuccess [\"en\",\"zh-cn\",\"zh-tw\",\"fr\",\"de\",\"ja\",\"ko\",\"ar\"]", received());

        // A null request fails the task.
        task = cross.invoke(findService("GatewayService", "nil"), "distribute", new String[]{"null"});
        cross.invoke(JSON.parseObject(task).getLongValue("__ref"), "await", new String[]{"{\"__ref\":8}"});
        // Errors reach the engine as the DcEx.dump text of the exception, which here is
        // SG_GATEWAY_PARAM_ERROR.
        assertEquals("8 onError " + DcEx.dump(IGatewayService.GatewayExFactory.SG_GATEWAY_PARAM_ERROR.create()), received());
    }

    @Test
    public void errorsAndReferences() throws Throwable {
        try {
            // An unknown service name makes invoke throw a RuntimeException whose message names
            // both the service and the extra.
            findService("NoSuchService", "nil");
            fail();
        } catch (RuntimeException e) {
            assertEquals("serviceName: \"NoSuchService\" extra: \"nil\" not found", e.getMessage());
        }
        // Extra arguments are ignored; a missing extra is null, the default service.
        long notify = findService("NotifyService", "nil", "more");
        assertEquals(INotifyService.class.getName(), cross.getObjNameByRef(notify));
        assertEquals(INotifyService.class.getName(), cross.getObjNameByRef(findService("NotifyService")));

        cross.unRef(notify);
        // After unRef the reference no longer resolves, and the name lookup gives an empty string.
        assertEquals("", cross.getObjNameByRef(notify));
        // Unreferencing an id that was never handed out returns without throwing.
        cross.unRef(-1);
        // An empty extra also finds a service and yields a non-negative ref.
        assertTrue(findService("NotifyService", "") >= 0);
    }

    @Test
    public void payWhileLastPayUnsettledFailsWith951() throws Throwable {
        // Holds the awaiter of each pay task, so a payment stays unsettled until the test settles
        // it by hand.
        BlockingQueue<IAwait<String>> pending = new LinkedBlockingQueue<>();
        AtomicInteger calls = new AtomicInteger();
        IPayService pay = new IPayService() {
            public ITask<String> pay(ClientProduct product, Role role, JSONObject extra) {
                calls.incrementAndGet();
                // The method reference acts as the task: subscribing to it only stores the IAwait
                // in pending.
                return pending::add;
            }

            public ITask<Boolean> checkUnconsumedOrder(String data) {
                return null;
            }

            public ITask<String> consumeOrder(String data) {
                return null;
            }

            public List<ProductLocalizePrice> getProductLocalizePrice(List<String> productIds) {
                return null;
            }
        };
        // ServiceFinderProxy keeps its dispatcher in a private static field; reading it lets the
        // test register the stub under the extra "guard".
        Field dispatcher = ServiceFinderProxy.class.getDeclaredField("dispatcher");
        dispatcher.setAccessible(true);
        ((IDispatcherService) dispatcher.get(null)).getServiceMgr().register(IPayService.class, "guard", pay);
        long payRef = findService("PayService", "guard");
        String[] args = {"{\"productId\":\"p1\"}", "{\"roleId\":\"r1\"}", "{}"};

        // The first pay returns its task reference at once, even though the payment is still
        // pending.
        String task = cross.invoke(payRef, "pay", args);
        try {
            // While that task is unsettled, a second pay is refused synchronously with code 951,
            // and the stub is never called, as calls staying at 1 shows.
            cross.invoke(payRef, "pay", args);
            fail();
        } catch (IInvokeHandler.SyncMethodException e) {
            assertEquals(951, e.getCode());
        }
        assertEquals(1, calls.get());
        cross.invoke(JSON.parseObject(task).getLongValue("__ref"), "await", new String[]{"{\"__ref\":9}"});
        // Settling the first awaiter releases the guard, so the next pay goes through and reaches
        // the stub as its second call.
        pending.poll(5, TimeUnit.SECONDS).onSuccess("order-1");
        assertEquals("9 onSuccess order-1", received());
        task = cross.invoke(payRef, "pay", args);
        assertEquals(2, calls.get());
        // Settles it, as the guard is shared by every caller of IPayService.pay.
        cross.invoke(JSON.parseObject(task).getLongValue("__ref"), "await", new String[]{"{\"__ref\":10}"});
        // Settling with an error also ends the pending payment; the engine receives it as "10
        // onError".
        pending.poll(5, TimeUnit.SECONDS).onError(new IllegalStateException("cancelled"));
        assertTrue(received().startsWith("10 onError "));
    }
}
