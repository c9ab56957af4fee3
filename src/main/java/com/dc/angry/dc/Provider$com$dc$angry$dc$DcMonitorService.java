/*
 * Builds the registration metadata that exposes a DcMonitorService instance as an IMonitorService.
 * It declares four services the instance depends on, and each is paired with a setter that stores
 * the found service into the matching field of the instance. The lifecycle actions pass a JSON
 * configuration section to onLoad, then call onStart, and do nothing on unload. init returns a
 * single metadata entry.
 */
package com.dc.angry.dc;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$dc$DcMonitorService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // Creates instances through the no-argument constructor, and provider::getSingleTon is
        // what the metadata later uses as its getter.
        InstanceProvider<DcMonitorService> provider = new InstanceProvider<>(DcMonitorService::new);

        // Raw list that receives four dependency findings, one for each service injected below.
        List findings = new ArrayList<>();

        // Each finding maps the service instance to a callback, and that callback casts the found
        // service and stores it through a static setter.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", object -> {
            return mAndroidService -> setAndroidService(object, (IAndroidService) mAndroidService);
        }));

        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "", object -> {
            return gatewayService -> setGatewayService(object, (IGatewayService) gatewayService);
        }));

        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "", object -> {
            return gatewayInnerService -> setGatewayInnerService(object, (IGatewayInnerService) gatewayInnerService);
        }));

        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "", object -> {
            return packageService -> setPackageService(object, (IPackageService) packageService);
        }));

        ServiceProviderMetadata metadata = new ServiceProviderMetadata() {

            {
                this.path = "";
                this.serviceType = IMonitorService.class;
                this.extra = "dianchu";
                this.serviceGetter = provider::getSingleTon;
                this.initialType = InitialType.JUST;
                this.serviceFindings = findings;
                // Reads the "plugin_monitor_dc" section from the manager as a JSONObject and hands
                // it to onLoad, which runs before the start action.
                this.onLoadAction = (obj, manager) -> {
                    DcMonitorService instance = (DcMonitorService) obj;
                    instance.onLoad(manager.read("plugin_monitor_dc", JSONObject.class));
                };
                this.onStartAction = (obj) -> {
                    DcMonitorService instance = (DcMonitorService) obj;
                    instance.onStart();
                };
                // Unloading performs no cleanup on the instance.
                this.onUnloadAction = (obj) -> {};

            }
        };

        return new ServiceProviderMetadata[]{metadata};
    }

    /**
     * Each setter casts obj to DcMonitorService, so passing any other object throws
     * ClassCastException.
     */
    private static void setAndroidService(Object obj, IAndroidService mAndroidService) {
        DcMonitorService instance = (DcMonitorService) obj;
        instance.mAndroidService = mAndroidService;
    }

    private static void setGatewayService(Object obj, IGatewayService gatewayService) {
        DcMonitorService instance = (DcMonitorService) obj;
        instance.gatewayService = gatewayService;
    }

    private static void setGatewayInnerService(Object obj, IGatewayInnerService gatewayInnerService) {
        DcMonitorService instance = (DcMonitorService) obj;
        instance.gatewayInnerService = gatewayInnerService;
    }

    private static void setPackageService(Object obj, IPackageService packageService) {
        DcMonitorService instance = (DcMonitorService) obj;
        instance.packageService = packageService;
    }

}
