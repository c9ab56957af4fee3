/*
 * Registers AccountServiceImpl with the service framework under IAccountService. The init method
 * wraps the constructor in an InstanceProvider, whose getSingleTon becomes the entry's getter. It
 * also lists six dependencies as finding records. Each record carries a factory that takes the
 * service object and returns an Action1. When that action receives the located dependency, it
 * casts the object to AccountServiceImpl and stores the dependency in the matching field. The
 * load, start and unload hooks do nothing, so this service never reads config.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$AccountService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // Only the constructor reference is passed here; the entry's getter hands out instances
        // through this provider.
        InstanceProvider<AccountServiceImpl> provider = new InstanceProvider<>(AccountServiceImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // This record and most below pass empty path and extra strings, so they differ only in
        // interface type and in the setter they lead to. The lambda builds the setter action only
        // once the framework passes in the service object.
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "",
                o -> userServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "",
                o -> gatewayInnerServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "",
                o -> packageServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "",
                o -> deviceServiceAction(o)));
        // Unlike the other five records, this one names the path helper/login for the login helper
        // it looks up.
        findings.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "",
                o -> loginHelperAction(o)));
        findings.add(ServiceFindingMetadata.create("", IErrorMsgHelper.class, "",
                o -> errorMsgHelperAction(o)));

        // Double-brace initialisation builds an anonymous subclass whose instance initialiser
        // assigns the inherited fields, giving a one-element array.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = IAccountService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            // Shares the list built above, so each of the six records applies to the instance this
            // entry returns.
            serviceFindings = findings;
            // Config is ignored here, unlike providers that pass a config section to onLoad.
            onLoadAction = (o, config) -> {
            };
            onStartAction = o -> {
            };
            onUnloadAction = o -> {
            };
        }}};
    }

    /**
     * Casts the raw service object, so anything other than an AccountServiceImpl raises
     * ClassCastException when the action runs.
     */
    private static void setUserService(Object service, IUserService _service) {
        ((AccountServiceImpl) service).userService = _service;
    }

    /**
     * Returns a raw Action1 so it fits the factory in the finding record. The cast only fixes the
     * lambda's parameter type, and nothing is stored until the action is invoked.
     */
    private static Action1 userServiceAction(Object service) {
        return (Action1<IUserService>) userService -> setUserService(service, userService);
    }

    private static void setGatewayInnerService(Object service, IGatewayInnerService _service) {
        ((AccountServiceImpl) service).gatewayInnerService = _service;
    }

    private static Action1 gatewayInnerServiceAction(Object service) {
        return (Action1<IGatewayInnerService>) gatewayInnerService -> setGatewayInnerService(service, gatewayInnerService);
    }

    private static void setPackageService(Object service, IPackageService _service) {
        ((AccountServiceImpl) service).packageService = _service;
    }

    private static Action1 packageServiceAction(Object service) {
        return (Action1<IPackageService>) packageService -> setPackageService(service, packageService);
    }

    private static void setDeviceService(Object service, IDeviceService _service) {
        ((AccountServiceImpl) service).deviceService = _service;
    }

    private static Action1 deviceServiceAction(Object service) {
        return (Action1<IDeviceService>) deviceService -> setDeviceService(service, deviceService);
    }

    private static void setLoginHelper(Object service, ILoginHelper _service) {
        ((AccountServiceImpl) service).loginHelper = _service;
    }

    private static Action1 loginHelperAction(Object service) {
        return (Action1<ILoginHelper>) loginHelper -> setLoginHelper(service, loginHelper);
    }

    private static void setErrorMsgHelper(Object service, IErrorMsgHelper _service) {
        ((AccountServiceImpl) service).errorMsgHelper = _service;
    }

    /**
     * Like the five pairs above, this setter and action pair writes one field. Adding a dependency
     * therefore needs a new field, a pair like this and a matching record in init.
     */
    private static Action1 errorMsgHelperAction(Object service) {
        return (Action1<IErrorMsgHelper>) errorMsgHelper -> setErrorMsgHelper(service, errorMsgHelper);
    }

}
