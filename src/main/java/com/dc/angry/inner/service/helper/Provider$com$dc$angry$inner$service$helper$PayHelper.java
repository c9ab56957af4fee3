/*
 * Builds one ServiceProviderMetadata record that tells the service container how to obtain
 * PayHelperImpl and which four dependencies to hand it. Each finding pairs a dependency interface
 * with a callback that takes the PayHelperImpl object and returns an Action1. When that Action1
 * receives the found service, it writes it into the matching field of the helper. No dependency is
 * read while init runs; fields are filled only when those actions are invoked.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers PayHelperImpl as IPayHelper at path "helper/pay" (IPayHelper's defined path) and lists
 * the four services to inject into it. No work is done on load, start or unload.
 */
public class Provider$com$dc$angry$inner$service$helper$PayHelper implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // Only wraps the constructor reference; no PayHelperImpl is built here.
        InstanceProvider<PayHelperImpl> provider = new InstanceProvider<>(PayHelperImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The two empty strings are passed through unchanged; the lambda defers building the
        // setter action until the container supplies the service object.
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "",
                o -> gatewayServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "",
                o -> deviceServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IErrorMsgHelper.class, "",
                o -> errorMsgHelperAction(o)));
        findings.add(ServiceFindingMetadata.create("", IAccountService.class, "",
                o -> accountServiceAction(o)));

        // Double-brace initialisation: an anonymous subclass whose instance initialiser assigns
        // the inherited fields.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "helper/pay";
            serviceType = IPayHelper.class;
            extra = "";
            // Each call of serviceGetter delegates to getSingleTon on the provider built above.
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            // The lifecycle hooks are empty lambdas rather than null.
            onLoadAction = (o, config) -> {
            };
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
        ((PayHelperImpl) service).gatewayService = _service;
    }

    /**
     * The service argument is cast to PayHelperImpl only when the returned action runs, so a wrong
     * object fails then with ClassCastException. The cast on the lambda gives it a typed
     * parameter, although the method returns a raw Action1.
     */
    private static Action1 gatewayServiceAction(Object service) {
        return (Action1<IGatewayService>) gatewayService -> setGatewayService(service, gatewayService);
    }

    private static void setDeviceService(Object service, IDeviceService _service) {
        ((PayHelperImpl) service).deviceService = _service;
    }

    private static Action1 deviceServiceAction(Object service) {
        return (Action1<IDeviceService>) deviceService -> setDeviceService(service, deviceService);
    }

    private static void setErrorMsgHelper(Object service, IErrorMsgHelper _service) {
        ((PayHelperImpl) service).errorMsgHelper = _service;
    }

    private static Action1 errorMsgHelperAction(Object service) {
        return (Action1<IErrorMsgHelper>) errorMsgHelper -> setErrorMsgHelper(service, errorMsgHelper);
    }

    private static void setAccountService(Object service, IAccountService _service) {
        ((PayHelperImpl) service).accountService = _service;
    }

    private static Action1 accountServiceAction(Object service) {
        return (Action1<IAccountService>) accountService -> setAccountService(service, accountService);
    }

}
