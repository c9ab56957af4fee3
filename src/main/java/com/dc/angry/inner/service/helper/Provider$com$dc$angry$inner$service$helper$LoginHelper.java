/*
 * Builds the registration record for LoginHelperImpl along with a setter and an action factory for
 * each of its dependencies. init collects one ServiceFindingMetadata per dependency, and each
 * pairs a service type with a factory that turns the helper instance into an Action1. That action
 * casts the instance to LoginHelperImpl and writes the found service into the matching
 * package-visible field. Load is the only lifecycle step with work: it hands a config section to
 * onLoad, while start and unload are empty.
 */
package com.dc.angry.inner.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers LoginHelperImpl as ILoginHelper at path "helper/login" (ILoginHelper's defined path)
 * and lists the seven services to inject into it.
 */
public class Provider$com$dc$angry$inner$service$helper$LoginHelper implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // The constructor reference is stored but not invoked, so the helper is made by the
        // provider and later reached through getSingleTon.
        InstanceProvider<LoginHelperImpl> provider = new InstanceProvider<>(LoginHelperImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each finding here names the root path and no extra. Nothing in this file depends on the
        // order of the list.
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "",
                o -> gatewayServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "",
                o -> userServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "",
                o -> deviceServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "",
                o -> gatewayInnerServiceAction(o)));
        // IAccountService is provided by AccountServiceImpl, which itself has an ILoginHelper
        // field, so this helper and the account service are wired to each other.
        findings.add(ServiceFindingMetadata.create("", IAccountService.class, "",
                o -> accountServiceAction(o)));
        // Found only when the push plugin is loaded; otherwise the field stays null, which
        // LoginHelperImpl checks.
        findings.add(ServiceFindingMetadata.create("", IPushService.class, "",
                o -> pushServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "",
                o -> packageInnerServiceAction(o)));

        // This is an anonymous subclass filled by an instance initializer. The migrate helper's
        // finding looks this helper up by the path set here.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "helper/login";
            serviceType = ILoginHelper.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            // The onLoad call below casts o to LoginHelperImpl, so it assumes the object came from
            // this provider.
            serviceFindings = findings;
            // Load passes the "account_system" section, read as a JSONObject, to onLoad.
            onLoadAction = (o, config) -> ((LoginHelperImpl) o).onLoad(config.read("account_system", JSONObject.class));
            // Start and unload do nothing, so the helper gets its configuration from load alone
            // and its services from the findings alone.
            onStartAction = o -> {
            };
            onUnloadAction = o -> {
            };
        }}};
    }

    /**
     * Assigns the field directly, so the field must stay visible from this package.
     */
    private static void setGatewayService(Object service, IGatewayService _service) {
        ((LoginHelperImpl) service).gatewayService = _service;
    }

    /**
     * Binds to one helper object. When the returned action runs, it stores the given
     * IGatewayService in that object as is, null included.
     */
    private static Action1 gatewayServiceAction(Object service) {
        return (Action1<IGatewayService>) gatewayService -> setGatewayService(service, gatewayService);
    }

    /**
     * Like every setter in this file, it casts the untyped instance, so passing an object that is
     * not a LoginHelperImpl throws ClassCastException.
     */
    private static void setUserService(Object service, IUserService _service) {
        ((LoginHelperImpl) service).userService = _service;
    }

    /**
     * The typed lambda parameter lets setUserService be called without a cast, and the raw Action1
     * return drops that type for the caller.
     */
    private static Action1 userServiceAction(Object service) {
        return (Action1<IUserService>) userService -> setUserService(service, userService);
    }

    private static void setDeviceService(Object service, IDeviceService _service) {
        ((LoginHelperImpl) service).deviceService = _service;
    }

    /**
     * Captures the helper instance, so each helper object gets its own action.
     */
    private static Action1 deviceServiceAction(Object service) {
        return (Action1<IDeviceService>) deviceService -> setDeviceService(service, deviceService);
    }

    private static void setGatewayInnerService(Object service, IGatewayInnerService _service) {
        ((LoginHelperImpl) service).gatewayInnerService = _service;
    }

    /**
     * The inner gateway service is a separate finding from IGatewayService and fills a separate
     * field.
     */
    private static Action1 gatewayInnerServiceAction(Object service) {
        return (Action1<IGatewayInnerService>) gatewayInnerService -> setGatewayInnerService(service, gatewayInnerService);
    }

    private static void setAccountService(Object service, IAccountService _service) {
        ((LoginHelperImpl) service).accountService = _service;
    }

    /**
     * Running this action completes the helper's side of its two-way link with the account
     * service.
     */
    private static Action1 accountServiceAction(Object service) {
        return (Action1<IAccountService>) accountService -> setAccountService(service, accountService);
    }

    private static void setPushService(Object service, IPushService _service) {
        ((LoginHelperImpl) service).pushService = _service;
    }

    private static Action1 pushServiceAction(Object service) {
        return (Action1<IPushService>) pushService -> setPushService(service, pushService);
    }

    /**
     * Assigns the inner package service, which has a different type from the IPackageService that
     * AccountServiceImpl injects.
     */
    private static void setPackageInnerService(Object service, IPackageInnerService _service) {
        ((LoginHelperImpl) service).packageInnerService = _service;
    }

    /**
     * The action stores its argument without checking it, so a null here leaves the field null.
     */
    private static Action1 packageInnerServiceAction(Object service) {
        return (Action1<IPackageInnerService>) packageInnerService -> setPackageInnerService(service, packageInnerService);
    }

}
