/*
 * Exercises the Facebook variants of login, share, monitor and plugin info inside a GameActivity.
 * The activity's Robolectric shadow records each screen a service opens for a result. answering()
 * subscribes to the task, waits for the screen, checks its request code and action, feeds back a
 * result as the user would, and returns the task's value or error. Login credentials returned this
 * way must then show up in the user-center request that the stub gateway records.
 */
package com.dc.angry.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GameActivity;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.dc.angry.Pump.run;
import static com.dc.angry.Pump.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    /**
     * A fresh GameActivity and its shadow are built before every test.
     */
    private ShadowActivity activity;

    @Before
    public void startGame() {
        activity = shadowOf(Robolectric.buildActivity(GameActivity.class).setup().get());
    }



    /** Starts task, checks the screen it opened, answers it as the user did, gives the outcome. */
    private Object answering(ITask<?> task, int requestCode, String action, int resultCode, Intent result)
            throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        // A null success is stored as the text "null" so that a non-null value in out always means
        // the task has settled; errors are stored as the exception object.
        task.await(v -> out.set(v == null ? "null" : v), out::set);
        // Waits until the service has started its screen, since it may do so asynchronously.
        pumpUntil(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(action, started.intent.getAction());
        // Hands the result back to the activity, which passes it on to the waiting service as
        // though the screen had returned.
        activity.receiveResult(started.intent, resultCode, result);
        pumpUntil(() -> out.get() != null);
        return out.get();
    }

    private static int errorCode(Object result) {
        assertTrue(String.valueOf(result), result instanceof DcEx);
        return ((DcEx) result).getCode();
    }

    @Test
    public void loginThroughTheCallbackManager() throws Exception {
        String path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // The SDK must be initialized before login; the outcome is not checked here.
        run(ServiceFinderProxy.findService(IPackageService.class).initializeSDK(path));
        ILoginService login = ServiceFinderProxy.findService(ILoginService.class, "facebook");

        // Carries the user id and token that the login result supplies.
        Intent ok = new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-1").putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token");
        assertEquals("facebook", answering(login.login(), LoginManager.REQUEST_CODE, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, ok));
        JSONObject params = gateway.server.getReceived("usercenter").get(0).getBodyJson();
        // The user-center request must carry the Facebook uid and token as third-party
        // credentials.
        assertEquals(10000, params.getIntValue("ActionId"));
        assertEquals("facebook", params.getString("UidType"));
        assertEquals("fb-1", params.getString("ThirdUid"));
        assertEquals("fb-token", params.getString("ThirdToken"));

        // A cancelled result with no data becomes LOGIN_THIRD_CANCEL.
        assertEquals(ILoginService.LoginExFactory.LOGIN_THIRD_CANCEL.getCode(), errorCode(
            answering(login.login(), LoginManager.REQUEST_CODE, LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null)));
    }

    @Test
    public void shareLinkOrPhotoGivesThePostId() throws Exception {
        IShareService share = ServiceFinderProxy.findService(IShareService.class, "facebook");
        IShareService.ShareInfo link = new IShareService.ShareInfo();
        link.shareType = "link";
        link.shareData = "https://example.com/game";
        // Sharing uses request code 10086 and the share dialog's action, and the post id from the
        // result becomes the task's value.
        assertEquals("post-1", answering(share.share(link), 10086, ShareDialog.ACTION_SHARE,
                Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "post-1")));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 4x4 PNG so the image share has a readable file on disk.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IShareService.ShareInfo photo = new IShareService.ShareInfo();
        photo.shareType = "image";
        photo.shareData = file.getPath();
        assertEquals("post-2", answering(share.share(photo), 10086, ShareDialog.ACTION_SHARE,
                Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "post-2")));

        assertEquals(IShareService.ShareExFactory.SHARE_THIRD_CANCEL.getCode(), errorCode(
                answering(share.share(link), 10086, ShareDialog.ACTION_SHARE, Activity.RESULT_CANCELED, null)));
        // A null ShareInfo fails with SHARE_PARAM_ERROR without opening any screen, so the test
        // awaits it directly with run.
        assertEquals(IShareService.ShareExFactory.SHARE_PARAM_ERROR.getCode(), errorCode(run(share.share(null))));
    }

    @Test
    public void monitorLogsAppEvents() {
        IMonitorService monitor = ServiceFinderProxy.findService(IMonitorService.class, "facebook");
        // Logged events accumulate across tests, so the test counts them first and reads only the
        // entries added after that count.
        int before = AppEventsLogger.getLoggedEvents().size();
        monitor.doMonitor("pay", "", JSONObject.parseObject("{\"revenue\":4.5,\"currency\":\"USD\"}"));
        monitor.doMonitor("pay", "", JSONObject.parseObject("{\"revenue\":1}"));  // no currency: not logged
        monitor.doMonitor("level", "", JSONObject.parseObject("{\"level_value\":7}"));
        JSONObject other = new JSONObject();
        other.put("step", 3);
        // A null value is logged as an empty string, as the last assertion below checks.
        other.put("hint", null);
        monitor.doMonitor("tutorial_done", "", other);

        // Only three events are expected, because the pay without a currency was skipped.
        List<AppEventsLogger.LoggedEvent> events = AppEventsLogger.getLoggedEvents().subList(before, before + 3);
        assertEquals("fb_mobile_purchase", events.get(0).name);
        // Revenue becomes the event's value to sum, and currency becomes fb_currency.
        assertEquals(4.5, events.get(0).valueToSum, 0.0001);
        assertEquals("USD", events.get(0).params.getString("fb_currency"));
        assertEquals("fb_mobile_level_achieved", events.get(1).name);
        assertEquals("7", events.get(1).params.getString("fb_level"));
        assertEquals("tutorial_done", events.get(2).name);
        // A custom event keeps its own name and logs each value as a string.
        assertEquals("3", events.get(2).params.getString("step"));
        assertEquals("", events.get(2).params.getString("hint"));

        // The plugin's extra info is a map with the single key app_id.
        assertEquals(Collections.singletonMap("app_id", "100000000000001"),
                ServiceFinderProxy.findService(IPluginUniqueService.class, "facebook").getPluginExtraInfo());
    }
}
