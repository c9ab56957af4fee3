/*
 * Registers GatewayServiceImpl with the service framework under two types, IGatewayService and
 * IGatewayInnerService, both served by the same singleton getter and sharing one findings list.
 * That list names four dependencies, each resolved through a finder whose Action1 writes the
 * service into the matching field of the instance. Both entries carry identical actions: load
 * reads the plugin_gateway config as a JSONObject and hands it to onLoad, start calls onStart,
 * which needs the values onLoad stored, and unload does nothing.
 */
package com.dc.angry.gateway;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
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

public class Provider$com$dc$angry$gateway$GatewayService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // One InstanceProvider feeds both entries, so both service types resolve through the same
        // getter.
        final InstanceProvider<GatewayServiceImpl> instanceProvider = new InstanceProvider<GatewayServiceImpl>(GatewayServiceImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // pushService must be injected before the keep-alive wakeup fires, and packageInnerService
        // before any network callback, because GatewayServiceImpl dereferences them there.
        findings.add(ServiceFindingMetadata.create("", IPushInnerService.class, "", Provider$com$dc$angry$gateway$GatewayService::pushServiceFinder));
        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "", Provider$com$dc$angry$gateway$GatewayService::packageServiceFinder));
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", Provider$com$dc$angry$gateway$GatewayService::packageInnerServiceFinder));
        findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", Provider$com$dc$angry$gateway$GatewayService::notifyServiceFinder));
        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata(){
                {path = ""; serviceType = IGatewayService.class; extra = ""; serviceGetter= instanceProvider::getSingleTon; initialType=InitialType.JUST; onLoadAction=(oService, configManager) -> loadGateway(oService, configManager); onStartAction=oService -> startGateway(oService); onUnloadAction=oService -> unloadGateway(oService); this.serviceFindings = findings;}
                // The plugin_gateway section must exist, since onLoad dereferences it and its
                // net_config without checks.
                private static void loadGateway(Object oService, IConfigManager mConfigManager){
    ((GatewayServiceImpl)oService).onLoad(mConfigManager.read("plugin_gateway",com.alibaba.fastjson.JSONObject.class));
}
                private static void startGateway(Object oService){
    ((GatewayServiceImpl)oService).onStart();
}
                private static void unloadGateway(Object oService){

}
            },
            new ServiceProviderMetadata(){
                {path = ""; serviceType = IGatewayInnerService.class; extra = ""; serviceGetter= instanceProvider::getSingleTon; initialType=InitialType.JUST; onLoadAction=(oService, configManager) -> loadGateway(oService, configManager); onStartAction=oService -> startGateway(oService); onUnloadAction=oService -> unloadGateway(oService); this.serviceFindings = findings;}
                // Same load action as the first entry, applied through the shared getter to the
                // same instance.
                private static void loadGateway(Object oService, IConfigManager mConfigManager){
    ((GatewayServiceImpl)oService).onLoad(mConfigManager.read("plugin_gateway",com.alibaba.fastjson.JSONObject.class));
}
                private static void startGateway(Object oService){
    ((GatewayServiceImpl)oService).onStart();
}
                private static void unloadGateway(Object oService){

}
            }
        };
    }

    private static void injectPushService(Object oService, IPushInnerService pushService) {
        ((GatewayServiceImpl)oService).pushService = pushService;
    }

    /**
     * Each finder captures the target instance; the returned Action1 casts the resolved dependency
     * to its interface and assigns it to the package-private field.
     */
    private static Action1 pushServiceFinder(final Object $oService) {
        return innerService -> injectPushService($oService, (IPushInnerService) innerService);
    }

    private static void injectPackageService(Object oService, IPackageService packageService) {
        ((GatewayServiceImpl)oService).packageService = packageService;
    }

    private static Action1 packageServiceFinder(final Object $oService) {
        return innerService -> injectPackageService($oService, (IPackageService) innerService);
    }

    private static void injectPackageInnerService(Object oService, IPackageInnerService packageInnerService) {
        ((GatewayServiceImpl)oService).packageInnerService = packageInnerService;
    }

    private static Action1 packageInnerServiceFinder(final Object $oService) {
        return innerService -> injectPackageInnerService($oService, (IPackageInnerService) innerService);
    }

    private static Action1 notifyServiceFinder(final Object $oService) {
        return innerService -> injectNotifyService($oService, (INotifyService) innerService);
    }

    private static void injectNotifyService(Object oService, INotifyService notifyService) {
        ((GatewayServiceImpl)oService).notifyService = notifyService;
    }
}
