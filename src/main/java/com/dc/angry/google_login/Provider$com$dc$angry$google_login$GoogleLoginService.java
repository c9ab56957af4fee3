/*
 * Builds the registration metadata that lets the service framework create and wire
 * GoogleLoginImpl. init creates one InstanceProvider whose getSingleTon serves both entries. It
 * also builds three dependency findings, each pairing a service type with a factory that returns
 * an Action1 assigning the found service into a GoogleLoginImpl field. Each entry's load hook
 * calls onLoad with the "google_login_config" JSON read through IConfigManager, its start hook
 * calls onStart, and its unload hook does nothing.
 */
package com.dc.angry.google_login;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers GoogleLoginImpl as both ISocialService and ILoginService with extra "google". Both
 * entries share one instanceProvider and one findings list.
 */
public class Provider$com$dc$angry$google_login$GoogleLoginService implements IGenProvider {

  @Override
  public ServiceProviderMetadata[] init() {
    // The instance is built through GoogleLoginImpl's no-argument constructor.
    InstanceProvider<GoogleLoginImpl> instanceProvider = new InstanceProvider<>(GoogleLoginImpl::new);
    // Each finding lists a path, a type, an extra and a binder. ILoginHelper is looked up at path
    // "helper/login", and the other two use an empty path.
    List<ServiceFindingMetadata> findings = new ArrayList<>();
    { findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", it -> bindAndroidService(it))); }
    { findings.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "", it -> bindLoginHelper(it))); }
    { findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", it -> bindNotifyService(it))); }
    // The two entries differ only in serviceType, ISocialService here and ILoginService below.
    return new ServiceProviderMetadata[]{
        new ServiceProviderMetadata() {
          {
            this.path = "";
            this.serviceType = ISocialService.class;
            this.extra = "google";
            // A method reference, so the instance is obtained only when the framework calls the
            // getter, not during init.
            this.serviceGetter = instanceProvider::getSingleTon;
            this.initialType = InitialType.JUST;
            this.serviceFindings = findings;
            // These hooks adapt the framework's untyped service object to GoogleLoginImpl's
            // package-private onLoad and onStart.
            this.onLoadAction = (service, configManager) -> loadConfig(service, configManager);
            this.onStartAction = (service) -> startService(service);
            this.onUnloadAction = (service) -> stopService(service);
          }

          // Casts to GoogleLoginImpl, so passing any other object throws ClassCastException.
          private static void loadConfig(Object obj, IConfigManager configManager) {
            GoogleLoginImpl service = (GoogleLoginImpl) obj;
            // The key read here matches the @ConfigName on GoogleLoginImpl.onLoad.
            service.onLoad(/**JSONObject*/configManager.read("google_login_config", JSONObject.class));
          }

          private static void startService(Object obj) {
            GoogleLoginImpl service = (GoogleLoginImpl) obj;
            service.onStart();
          }

          // Empty because GoogleLoginImpl has no stop method to call.
          private static void stopService(Object obj) {
          }
        },
        new ServiceProviderMetadata() {
          {
            this.path = "";
            this.serviceType = ILoginService.class;
            this.extra = "google";
            this.serviceGetter = instanceProvider::getSingleTon;
            this.initialType = InitialType.JUST;
            this.serviceFindings = findings;
            this.onLoadAction = (service, configManager) -> loadConfig(service, configManager);
            this.onStartAction = (service) -> startService(service);
            this.onUnloadAction = (service) -> stopService(service);
          }

          private static void loadConfig(Object obj, IConfigManager configManager) {
            GoogleLoginImpl service = (GoogleLoginImpl) obj;
            service.onLoad(/**JSONObject*/configManager.read("google_login_config", JSONObject.class));
          }

          private static void startService(Object obj) {
            GoogleLoginImpl service = (GoogleLoginImpl) obj;
            service.onStart();
          }

          private static void stopService(Object obj) {
          }
        }
    };
  }

  /**
   * Assigns the field directly, which works because GoogleLoginImpl and its fields are
   * package-private in this same package.
   */
  private static void setAndroidService(Object obj, IAndroidService it) {
    GoogleLoginImpl instance = (GoogleLoginImpl) obj;
    instance.androidService = it;
  }
  /**
   * Returns a closure that captures the target instance, so the dependency can be injected later
   * when the framework supplies it.
   */
  private static Action1 bindAndroidService(Object obj) {
    return it -> setAndroidService(obj, (IAndroidService)it);
  }

  private static void setLoginHelper(Object obj, ILoginHelper it) {
    GoogleLoginImpl instance = (GoogleLoginImpl) obj;
    instance.loginHelper = it;
  }
  private static Action1 bindLoginHelper(Object obj) {
    return it -> setLoginHelper(obj, (ILoginHelper)it);
  }

  private static Action1 bindNotifyService(Object obj) {
    return it -> setNotifyService(obj, (INotifyService)it);
  }
  private static void setNotifyService(Object obj, INotifyService it) {
    GoogleLoginImpl instance = (GoogleLoginImpl) obj;
    instance.notifyService = it;
  }
}
