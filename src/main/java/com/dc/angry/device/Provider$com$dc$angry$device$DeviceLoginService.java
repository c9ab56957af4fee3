/*
 * Describes DeviceLogin to the service dispatcher as the ILoginService registered under extra
 * "device" at the root path, and wires its five service fields. init builds one metadata entry
 * whose getter is the instance provider's singleton getter. The entry marks the service for
 * creation during loading and lists a finding for each dependency. The dispatcher resolves each
 * finding and then calls its setter with the target instance and the found service. The load,
 * start and unload hooks do nothing.
 */
package com.dc.angry.device;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$device$DeviceLoginService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // InstanceProvider wraps the constructor; serviceGetter below points at its getSingleTon,
        // which the dispatcher calls when it creates and registers the instance.
        final InstanceProvider provider = new InstanceProvider<>(DeviceLogin::new);
        final List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each finding gives the registry path to search, the service type, the extra key (empty
        // here) and a factory that takes the target object and returns the action assigning the
        // found service. Only the login helper is looked up under "helper/login"; the rest come
        // from the root registry.
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", o -> injectDeviceService(o)));
        findings.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "", o -> injectLoginHelper(o)));
        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "", o -> injectGatewayInnerService(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "", o -> injectPackageService(o)));
        findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", o -> injectNotifyService(o)));

        return new ServiceProviderMetadata[] {
            new ServiceProviderMetadata() {
                {
                    this.path = "";
                    this.serviceType = ILoginService.class;
                    this.extra = "device";
                    this.serviceGetter = provider::getSingleTon;
                    // JUST makes the dispatcher create and register the instance while loading;
                    // with any other type it creates none, and the hooks are skipped.
                    this.initialType = InitialType.JUST;
                    this.serviceFindings = findings;
                    this.onLoadAction = (o, manager) -> onLoad(o, manager);
                    this.onStartAction = o -> onStart(o);
                    this.onUnloadAction = o -> onUnload(o);
                }

                private static void onLoad(Object o, IConfigManager manager) {

                }

                private static void onUnload(Object o) {

                }

                private static void onStart(Object o) {

                }
            }
        };
    }

    private static void setDeviceService(Object o, IDeviceService service) {
        ((DeviceLogin) o).deviceService = service;
    }

    /**
     * Returns a setter bound to one target object; the dispatcher calls it with the found service,
     * which is cast to IDeviceService and stored on the DeviceLogin. The other inject methods
     * follow the same pattern for their own field.
     */
    private static Action1 injectDeviceService(Object o) {
        return service -> setDeviceService(o, (IDeviceService) service);
    }

    private static void setLoginHelper(Object o, ILoginHelper service) {
        ((DeviceLogin) o).loginHelper = service;
    }

    private static Action1 injectLoginHelper(Object o) {
        return service -> setLoginHelper(o, (ILoginHelper) service);
    }

    private static void setGatewayInnerService(Object o, IGatewayInnerService service) {
        ((DeviceLogin) o).gatewayInnerService = service;
    }

    private static Action1 injectGatewayInnerService(Object o) {
        return service -> setGatewayInnerService(o, (IGatewayInnerService) service);
    }

    private static void setPackageService(Object o, IPackageService service) {
        ((DeviceLogin) o).packageService = service;
    }

    private static Action1 injectPackageService(Object o) {
        return service -> setPackageService(o, (IPackageService) service);
    }

    private static void setNotifyService(Object o, INotifyService service) {
        ((DeviceLogin) o).notifyService = service;
    }

    private static Action1 injectNotifyService(Object o) {
        return service -> setNotifyService(o, (INotifyService) service);
    }
}
