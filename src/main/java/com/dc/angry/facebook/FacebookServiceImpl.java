/*
 * Provides Facebook login, sharing, event logging and plugin info as one object registered under
 * five service interfaces with the extra "facebook". onLoad has to run first to read the app id,
 * because onStart registers an OnCreate hook that uses it to set up the SDK, the two callback
 * managers, the share dialog and the event logger. Login and share each store their awaiter in a
 * callback object. The SDK completes that callback later, through activity results forwarded by
 * the OnActivityResult hook.
 */
package com.dc.angry.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@ServiceProviders({
        @ServiceProvider(value = ISocialService.class, extra = "facebook"),
        @ServiceProvider(value = IShareService.class, extra = "facebook"),
        @ServiceProvider(value = ILoginService.class, extra = "facebook"),
        @ServiceProvider(value = IMonitorService.class, extra = "facebook"),
        @ServiceProvider(value = IPluginUniqueService.class, extra = "facebook"),
})
class FacebookServiceImpl implements ILoginService, IMonitorService, IPluginUniqueService, IShareService, ISocialService {

    // The four FindService fields are filled by the generated provider's binders, not by the
    // constructor.
    @FindService
    IPackageInnerService packageInnerService;

    @FindService
    IAndroidService androidService;

    @FindService
    ILoginHelper loginHelper;

    @FindService
    INotifyService notifyService;

    // One callback object serves every request, and it holds only the latest awaiter, so a new
    // request replaces an unfinished one.
    private LoginCallback loginCallback = new LoginCallback();
    private ShareCallback shareCallback = new ShareCallback();

    private CallbackManager loginCallbackManager;
    private CallbackManager shareCallbackManager;

    private String appId;

    // Passed to the share dialog's registration and checked in the activity-result hook to route
    // results to the share manager.
    private static final int SHARE_REQUEST_CODE = 10086;
    private ShareDialog shareDialog;

    private AppEventsLogger appEventsLogger;

    FacebookServiceImpl() {
    }

    /**
     * @param config
     * {
     *   "app_id": ""
     * }
     */
    void onLoad(@ConfigName(value = "facebook_config") JSONObject config) {
        // fastjson's getString gives null when the key is absent, and that null is then passed to
        // the SDK at OnCreate.
        this.appId = config.getString("app_id");
    }

    void onStart() {
        // SDK setup waits for OnCreate because it needs the application and the activity from
        // androidService.
        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, params -> {
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
            FacebookSdk.sdkInitialize(androidService.getApplication());
            AppEventsLogger.activateApp(androidService.getApplication());
            loginCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(loginCallbackManager, loginCallback);

            //share
            shareCallbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(androidService.getActivity());
            shareDialog.registerCallback(shareCallbackManager, shareCallback, SHARE_REQUEST_CODE);

            appEventsLogger = AppEventsLogger.newLogger(androidService.getActivity());
        });

        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnActivityResult, params -> {
            // Results that arrive before OnCreate has built the managers are ignored.
            if(loginCallbackManager != null) {
                // The hook's params hold the request code, result code and Intent, in that order.
                loginCallbackManager.onActivityResult((Integer) params[0], (Integer) params[1], (Intent) params[2]);
            }

            // The login manager sees every result, but the share manager only sees those carrying
            // SHARE_REQUEST_CODE.
            if (shareCallbackManager != null && (Integer) params[0] == SHARE_REQUEST_CODE) {
                shareCallbackManager.onActivityResult((Integer) params[0], (Integer) params[1], (Intent) params[2]);
            }
        });
    }

    @Override
    public ITask<UidAndToken> getUidAndToken() {
        // Ends any current Facebook session before each new login request.
        LoginManager.getInstance().logOut();

        return Tasker.<Object>empty()
                .<UidAndToken>hookMap((o, iAwait) -> {
                    // The awaiter is stored before the login starts, so the callback can complete
                    // it whenever the result arrives.
                    loginCallback.pendingAwait = iAwait;
                    LoginManager.getInstance().logInWithReadPermissions(androidService.getActivity(), Collections.singletonList("public_profile"));
                })
                .toTask();
    }

    @Override
    public ITask<String> share(ShareInfo shareInfo) {

        // A null request fails at once with SHARE_PARAM_ERROR, without touching the SDK.
        if (shareInfo == null) {
            return Tasker.error(ShareExFactory.SHARE_PARAM_ERROR.create());
        }

        return Tasker.<String>empty()
                .<String>hookMap((o, iAwait) -> {
                    shareCallback.pendingAwait = iAwait;

                    // Only "link", in any letter case, shares a URL; every other shareType treats
                    // shareData as an image file path to decode.
                    if ("link".equalsIgnoreCase(shareInfo.shareType)) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(shareInfo.shareData))
                                .build();
                        shareDialog.show(content);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(shareInfo.shareData);
                        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                        shareDialog.show(content);
                    }
                })
                .doOnError(error ->{
                    // A SocialEx carrying the SOCIAL_ERROR code becomes SHARE_THIRD_ERROR, and any
                    // other SocialEx, such as a cancel, becomes SHARE_THIRD_CANCEL. Non-SocialEx
                    // errors become SHARE_UNKNOWN.
                    if (error instanceof SocialEx) {
                        if (((SocialEx) error).getCode() == SocialExFactory.SOCIAL_ERROR.getCode() )
                        { return Tasker.error(ShareExFactory.SHARE_THIRD_ERROR.create(error)); }
                        else { return Tasker.error(ShareExFactory.SHARE_THIRD_CANCEL.create(error)); }
                    } else {
                        return Tasker.error(ShareExFactory.SHARE_UNKNOWN.create(error));
                    }
                })
                .toTask();
    }

    @Override
    public Map<String,String> getPluginExtraInfo(){
        Map<String,String> map = new HashMap<>();
        // app_id is null until onLoad has run or when the config lacks it.
        map.put("app_id",this.appId);
        return map;
    }

    @Override
    public ITask<String> login() {
        // Order: notify start, Facebook login, exchange of the uid and token via
        // loginHelper.socialLogin, then notify end. A failure skips the end notice and goes to
        // doOnErrorForLogin.
        return Tasker.just(() -> {
                    notifyService.notify("social_login_start", "FACEBOOK", null);
                    return null;
                })
                .taskMap(o -> getUidAndToken())
                .taskMap(loginHelper::socialLogin)
                .map(token -> {
                    notifyService.notify("social_login_end", "FACEBOOK", null);
                    return token;
                })
                .doOnError(loginHelper::doOnErrorForLogin)
                .toTask();
    }

    @Override
    public void doMonitor(String eventType, String sourceTag, JSONObject data) {
        // "pay" and "level" have their own mappings; every other eventType is logged under its own
        // name.
        if ("pay".equals(eventType)) {
            trackPayEvent(data);
        }else if ("level".equals(eventType)) {
            trackLevelEvent(data);
        }else {
            trackOtherEvent(eventType, data);
        }
    }

    private void trackPayEvent(JSONObject data) {
        if (data == null) {
            Agl.d("the data of trackPayEvent is null.");
            return;
        }
        // Defaults apply when the keys are absent: a revenue of 0 and an empty currency name.
        float revenue = 0;
        String currencyName = "";

        if (data.containsKey("revenue")) {
            revenue = data.getFloatValue("revenue");
        }
        if (data.containsKey("currency")){
            currencyName = data.getString("currency");
        }

        if (appEventsLogger != null) {
            // The float's shortest decimal form, so a revenue of 9.99 is logged as 9.99. A missing or
            // unknown currency code has no Currency, and the purchase is not logged.
            try {
                appEventsLogger.logPurchase(new BigDecimal(Float.toString(revenue)), Currency.getInstance(currencyName));
            } catch (IllegalArgumentException e) {
                Agl.d("the currency of trackPayEvent is unknown: %s", currencyName);
            }
        }
    }

    private void trackOtherEvent(String eventType, JSONObject data) {
        if (data == null) {
            return;
        }

        Bundle parameters = new Bundle();
        Set<Map.Entry<String,Object>> entries = data.entrySet();
        for(Map.Entry<String,Object> entry : entries){
            // Null values become empty strings and all others go through toString, so numbers are
            // logged as text.
            if(entry.getValue() == null) {
                parameters.putString(entry.getKey(), "");
            } else {
                parameters.putString(entry.getKey(), entry.getValue().toString());
            }
        }
        // Before OnCreate the logger is null; the bundle is still built but nothing is logged.
        if(appEventsLogger != null) {
            appEventsLogger.logEvent(eventType, parameters);
        }
    }

    private void trackLevelEvent(JSONObject data) {
        if(data == null) {
            return;
        }

        Bundle parameters = new Bundle();
        if (data.containsKey("level_value")) {
            // Only level_value is copied, as "fb_level". The event is still logged with an empty
            // bundle when that key is missing.
            parameters.putString("fb_level", data.getString("level_value"));
        }
        if(appEventsLogger != null) {
            appEventsLogger.logEvent("fb_mobile_level_achieved", parameters);
        }
    }

    private static class LoginCallback implements FacebookCallback<LoginResult> {
        /**
         * Set by getUidAndToken and cleared after each result.
         */
        private IAwait<UidAndToken> pendingAwait;

        @Override public void onSuccess(LoginResult loginResult) { handleResult(loginResult); }

        public void handleResult(LoginResult loginResult) {
            Agl.lm("onSuccess: %s", loginResult);
            AccessToken accessToken = loginResult.getAccessToken();
            String platformId = accessToken.getUserId();
            // A result that arrives with no pending awaiter is only logged and then dropped.
            if (pendingAwait != null) {
                pendingAwait.onSuccess(new UidAndToken("facebook", platformId, accessToken.getToken()));
            }
            // Cleared on every outcome so that one awaiter is completed at most once.
            pendingAwait = null;
        }

        @Override public void onCancel() {
            Agl.lm("onCancel");
            if (pendingAwait != null) {
                pendingAwait.onError(SocialExFactory.SOCIAL_CANCEL.create());
            }
            pendingAwait = null;
        }

        @Override public void onError(FacebookException e) {
            Agl.lm("onError: %s", e);
            if (pendingAwait != null) {
                pendingAwait.onError(SocialExFactory.SOCIAL_ERROR.create(e));
            }
            pendingAwait = null;
        }
    }

    private static class ShareCallback implements FacebookCallback<Sharer.Result> {
        /**
         * Set by share before the dialog is shown, and cleared after each result.
         */
        private IAwait<String> pendingAwait;

        @Override public void onSuccess(Sharer.Result result) { handleResult(result); }

        public void handleResult(Sharer.Result result) {
            pendingAwait.onSuccess(result.getPostId());
            pendingAwait = null;
        }

        @Override public void onCancel() {
            // A cancel becomes SOCIAL_CANCEL, which the error mapping in share turns into
            // SHARE_THIRD_CANCEL.
            pendingAwait.onError(SocialExFactory.SOCIAL_CANCEL.create());
            pendingAwait = null;
        }

        @Override public void onError(FacebookException e) {
            // SDK errors become SOCIAL_ERROR, which the error mapping in share turns into
            // SHARE_THIRD_ERROR.
            pendingAwait.onError(SocialExFactory.SOCIAL_ERROR.create(e));
            pendingAwait = null;
        }
    }
}
