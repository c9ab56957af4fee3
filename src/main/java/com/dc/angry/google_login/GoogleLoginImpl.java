/*
 * Implements Google sign-in as both a social service and a login service. onLoad stores the
 * configured id token, and onStart registers two lifecycle callbacks: on activity creation it
 * builds the sign-in client, and on an activity result with this class's request code it completes
 * the pending sign-in. getUidAndToken stores its await in a field and launches the sign-in screen,
 * and the result callback later completes that stored await. login chains a start notification,
 * getUidAndToken, loginHelper.socialLogin and an end notification. The order matters: onLoad must
 * run before OnCreate fires, and OnCreate must run before any sign-in is requested.
 */
package com.dc.angry.google_login;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Registers the same class under two service types, both with extra "google", so either lookup
 * finds this implementation.
 */
@ServiceProviders({
    @ServiceProvider(extra = "google", value = ISocialService.class),
    @ServiceProvider(extra = "google", value = ILoginService.class)
})
class GoogleLoginImpl implements ILoginService, ISocialService {
  // The three @FindService fields are assigned from outside by the provider's bind actions and
  // stay null until then.
  @FindService
  IAndroidService androidService;
  @FindService
  ILoginHelper loginHelper;
  @FindService
  INotifyService notifyService;
  // Set only inside the OnCreate callback, so getUidAndToken depends on that callback having
  // already run.
  private GoogleSignInClient signInClient;
  // Used both when launching the sign-in intent and when filtering results, so activity results
  // with any other request code are ignored here.
  private static final int requestCodeSignIn = 1000;
  // The configured token passed to requestIdToken. The local idToken in handleSignInResult shadows
  // it.
  private String idToken;

  void onLoad(@ConfigName("google_login_config") JSONObject config) {
    // Read once here, but used later when the OnCreate callback builds the options, so onLoad has
    // to come first.
    idToken = config.getString("id_token");
  }

  void onStart() {
    androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, args -> {
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestEmail()
          .requestIdToken(idToken)
          .build();
      signInClient = GoogleSignIn.getClient(androidService.getActivity(), gso);
    });

    androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnActivityResult, args -> {
      // The callback args carry the request code at index 0 and the result Intent at index 2;
      // index 1 is not read, because the outcome is taken from the Intent.
      int requestCode = (int) args[0];
      Intent data = (Intent) args[2];
      if (requestCode == requestCodeSignIn) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
      }
    });
  }

  // Holds the await of the most recent getUidAndToken call. Only one pending sign-in is tracked,
  // and a new call replaces the previous await.
  private IAwait<UidAndToken>  uidTokenAwait;

  private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
      // getResult throws ApiException when sign-in failed, which sends control to the catch block.
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      // A successful task without an account is reported as SOCIAL_ERROR with code 921.
      if (account == null) {
        uidTokenAwait.onError(SocialExFactory.SOCIAL_ERROR.create(921));
        return;
      }
      String uid = account.getId();
      // This is the account's own token returned by Google, not the configured field value.
      String idToken = account.getIdToken();
      uidTokenAwait.onSuccess(new UidAndToken("google", uid, idToken));
    } catch (ApiException e) {
      String errorMsg = GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
      Agl.d("GoogleServiceFacade handleSignInResult errorCode=%d, errorMsg = %s", e.getStatusCode(), errorMsg);
      // Status code 16 and the sign-in's own cancel code are reported as SOCIAL_CANCEL. Every other
      // code is reported as SOCIAL_ERROR, together with its status text.
      SocialExFactory exFactory = e.getStatusCode() == 16 || e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
              ? SocialExFactory.SOCIAL_CANCEL : SocialExFactory.SOCIAL_ERROR;
      uidTokenAwait.onError(exFactory.create(e, e.getStatusCode(), errorMsg));
    }
  }

  @Override
  public ITask<UidAndToken> getUidAndToken() {
    // The lambda does not produce a value. It keeps the await, which handleSignInResult completes
    // once the activity result arrives.
    return Tasker.empty().<UidAndToken>hookMap((param, await) -> {
      uidTokenAwait = await;
      Intent signInIntent = signInClient.getSignInIntent();
      androidService.getActivity().startActivityForResult(signInIntent, requestCodeSignIn);
    }).toTask();
  }

  @Override
  public ITask<String> login() {
    // The first step sends social_login_start and yields null only to start the chain. The next
    // steps fetch the uid and token, pass them to socialLogin, send social_login_end with the
    // resulting token, and hand errors to loginHelper.doOnErrorForLogin.
    return Tasker.just(() -> {
      notifyService.notify("social_login_start", "GOOGLE", null);
      return null;
    }).taskMap(nothing -> getUidAndToken())
        .taskMap(loginHelper::socialLogin)
        .map(token -> {
          notifyService.notify("social_login_end", "GOOGLE", null);
          return token;
        })
        .doOnError(loginHelper::doOnErrorForLogin)
        .toTask();
  }
}
