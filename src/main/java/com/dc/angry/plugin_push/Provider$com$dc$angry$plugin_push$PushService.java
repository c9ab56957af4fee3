/*
 * Registers one PushServiceImpl under two service types, IPushService and IPushInnerService, and
 * both entries get it through the same instanceProvider's getSingleTon getter. A single finding
 * list, shared by both entries, asks for an IAndroidService. When that service is found, a binder
 * action stores it in the instance's mAndroidService field. Only the start hook does any work,
 * calling onStart on the instance; the load and unload hooks are empty.
 */
package com.dc.angry.plugin_push;

import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_push$PushService
    implements IGenProvider {
  @Override
  public ServiceProviderMetadata[] init() {
  // Both metadata entries below capture this one provider, so the two service types resolve
  // through the same getter.
  final InstanceProvider<PushServiceImpl> instanceProvider = new InstanceProvider<>(PushServiceImpl::new);
  List<ServiceFindingMetadata> findings = new ArrayList<>();
  {
    // Given the target instance, the lambda returns an Action1 that receives the found service and
    // writes it into that instance's field.
    findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidServiceBinder(o)));
  }

  return new ServiceProviderMetadata[]{
  new ServiceProviderMetadata() {
    {
    path = "";
    serviceType = IPushService.class;
    extra = "";
    serviceGetter = instanceProvider::getSingleTon;
    initialType = InitialType.JUST;
    serviceFindings = findings;
onLoadAction = (o,m) -> onLoadPush(o,m);

onStartAction = (o) -> onStartPush(o);

onUnloadAction = (o) -> onUnloadPush(o);
    }
    // The cast throws ClassCastException if the object passed in is not a PushServiceImpl.
    private static void onStartPush(Object t) {
   ((PushServiceImpl) t).onStart();
   
  }

  private static void onLoadPush(Object t,IConfigManager config) {

  }

    private static void onUnloadPush(Object t) {

  }
  },
  new ServiceProviderMetadata() {
    {
    path = "";
    serviceType = IPushInnerService.class;
    extra = "";
    serviceGetter = instanceProvider::getSingleTon;
    initialType = InitialType.JUST;
    serviceFindings = findings;
onLoadAction = (o,m) -> onLoadPush(o,m);

onStartAction = (o) -> onStartPush(o);

onUnloadAction = (o) -> onUnloadPush(o);
    }
    private static void onStartPush(Object t) {
   ((PushServiceImpl) t).onStart();
   
  }

  private static void onLoadPush(Object t,IConfigManager config) {

  }

    private static void onUnloadPush(Object t) {

  }
  }
  };
  }

  /**
   * Captures the target now, so the returned action can assign the service later when it is called
   * with it.
   */
  private static Action1 androidServiceBinder(Object target) {
    return (s) -> {
      setAndroidService(target, (IAndroidService)s);

    };
  }
  
  /**
   * Writes the package-private field directly, so this provider must stay in the same package as
   * PushServiceImpl.
   */
  private static void setAndroidService(Object target, IAndroidService androidService) {
    ((PushServiceImpl) target).mAndroidService = androidService;
  }
}
