/*
 * Registers FirebaseMonitor with the service framework. init returns one metadata entry binding
 * IMonitorService, with extra firebase, to a singleton getter and lists one dependency,
 * IAndroidService. When that dependency is resolved, the Action1 from androidServiceFinder writes
 * it into the monitor's mAndroidService field. The start action then calls onStart, which relies
 * on that field already being set. The load and unload actions do nothing.
 */
package com.dc.angry.firebase;

import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$firebase$FirebaseMonitorService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        final InstanceProvider<FirebaseMonitor> instanceProvider = new InstanceProvider<FirebaseMonitor>(FirebaseMonitor::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", Provider$com$dc$angry$firebase$FirebaseMonitorService::androidServiceFinder));
        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata(){
                {path = ""; serviceType = IMonitorService.class; extra = "firebase"; serviceGetter= instanceProvider::getSingleTon; initialType=InitialType.JUST; onLoadAction=(oService, configManager) -> loadMonitor(oService, configManager); onStartAction=oService -> startMonitor(oService); onUnloadAction=oService -> unloadMonitor(oService); this.serviceFindings = findings;}
                private static void startMonitor(Object oService){
                    ((FirebaseMonitor)oService).onStart();
                }
                private static void loadMonitor(Object oService, IConfigManager mConfigManager){

                }
                private static void unloadMonitor(Object oService){

                }
            }
        };
    }

    /**
     * Captures the target instance; the returned action casts the resolved dependency to
     * IAndroidService and injects it into that instance.
     */
    private static Action1 androidServiceFinder(final Object $oService) {
        return service -> injectAndroidService($oService, (IAndroidService) service);
    }

    private static void injectAndroidService(Object oService, IAndroidService androidService) {
        ((FirebaseMonitor)oService).mAndroidService = androidService;
    }
}
