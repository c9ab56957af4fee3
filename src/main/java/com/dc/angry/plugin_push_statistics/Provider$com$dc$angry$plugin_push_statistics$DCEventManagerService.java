/*
 * Registers DCEventManagerImpl under IDCEventManagerService and declares three service lookups for
 * it. One is an INotifyService with an empty extra; the other two are IMonitorService lookups told
 * apart by the extra "dianchu" or "adjust". Each lookup carries a function that, given the target
 * instance, returns an Action1. That action casts the found service and stores it in the matching
 * field. The start hook calls the instance's onStart; the load and unload hooks do nothing.
 */
package com.dc.angry.plugin_push_statistics;

import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_push_statistics$DCEventManagerService
    implements IGenProvider {
  @Override
  public ServiceProviderMetadata[] init() {
  // The single metadata entry fetches its instance through this provider's getSingleTon getter.
  final InstanceProvider<DCEventManagerImpl> instanceProvider = new InstanceProvider<>(DCEventManagerImpl::new);
  List<ServiceFindingMetadata> findings = new ArrayList<>();
  {
    findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", o -> notifyServiceBinder(o)));
    // Same service type as the next lookup; only the extra decides whether primaryMonitor or
    // adjustMonitor receives the service.
    findings.add(ServiceFindingMetadata.create("", IMonitorService.class, "dianchu", o -> primaryMonitorBinder(o)));
    findings.add(ServiceFindingMetadata.create("", IMonitorService.class, "adjust", o -> adjustMonitorBinder(o)));
  }

  return new ServiceProviderMetadata[]{
  new ServiceProviderMetadata() {
    {
    path = "";
    serviceType = IDCEventManagerService.class;
    extra = "";
    serviceGetter = instanceProvider::getSingleTon;
    initialType = InitialType.JUST;
    serviceFindings = findings;
onLoadAction = (o,m) -> onLoadManager(o,m);

onStartAction = (o) -> onStartManager(o);

onUnloadAction = (o) -> onUnloadManager(o);
    }
    // The cast throws ClassCastException if the object passed in is not a DCEventManagerImpl.
    private static void onStartManager(Object t) {
   ((DCEventManagerImpl) t).onStart();
   
  }

  private static void onLoadManager(Object t,IConfigManager config) {

  }

    private static void onUnloadManager(Object t) {

  }
  }
  };
  }

  /**
   * Assigns the package-private field directly, so this class must share DCEventManagerImpl's
   * package.
   */
  private static void setNotifyService(Object target, INotifyService notifyService) {
    ((DCEventManagerImpl) target).notifyService = notifyService;
  }
  
  /**
   * The returned action casts whatever it receives to INotifyService, so a service of another type
   * throws ClassCastException.
   */
  private static Action1 notifyServiceBinder(Object target) {
    return (s) -> {
      setNotifyService(target, (INotifyService)s);

    };
  }
  /**
   * Paired with the "dianchu" lookup, so it fills primaryMonitor.
   */
  private static Action1 primaryMonitorBinder(Object target) {
    return (s) -> {
      setPrimaryMonitor(target, (IMonitorService)s);

    };
  }
  
  /**
   * primaryMonitor is the field the event listener checks first, and the listener reports nothing
   * until this has run.
   */
  private static void setPrimaryMonitor(Object target, IMonitorService service) {
    ((DCEventManagerImpl) target).primaryMonitor = service;
  }
  /**
   * Paired with the "adjust" lookup, so it fills adjustMonitor.
   */
  private static Action1 adjustMonitorBinder(Object target) {
    return (s) -> {
      setAdjustMonitor(target, (IMonitorService)s);

    };
  }
  
  /**
   * Until this runs, adjustMonitor stays null and the listener skips its adjust reports.
   */
  private static void setAdjustMonitor(Object target, IMonitorService service) {
    ((DCEventManagerImpl) target).adjustMonitor = service;
  }
}
