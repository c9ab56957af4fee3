/*
 * Registers PackageServiceImpl under both IPackageService and IPackageInnerService. A single
 * InstanceProvider supplies the getter for both entries, and both share one findings list of seven
 * dependencies. Each finding carries a factory returning an Action1; once given the located
 * dependency, that action casts the service object to PackageServiceImpl and assigns the matching
 * field. Both entries' load hooks read the package config section as a JSONObject and pass it to
 * onLoad. Their start hooks call onStart, and unload does nothing.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$PackageService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // One provider serves both interface entries, so they point at the same getSingleTon
        // getter.
        InstanceProvider<PackageServiceImpl> provider = new InstanceProvider<>(PackageServiceImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // All seven records pass empty path and extra strings and differ only in interface type
        // and setter factory.
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "",
                o -> gatewayServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "",
                o -> gatewayInnerServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IDispatcherService.class, "",
                o -> dispatcherServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IMigrateDataHelper.class, "",
                o -> migrateDataHelperAction(o)));
        // Both the inner and the public device interfaces are requested, each landing in its own
        // field, deviceInnerService and deviceService.
        findings.add(ServiceFindingMetadata.create("", IDeviceInnerService.class, "",
                o -> deviceInnerServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "",
                o -> deviceServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IErrorMsgHelper.class, "",
                o -> errorMsgHelperAction(o)));

        // Double-brace initialisation builds each entry as an anonymous subclass that sets
        // inherited fields; the array holds two entries.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = IPackageService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            // Reads the package key as a JSONObject; the cast means the getter must return a
            // PackageServiceImpl.
            onLoadAction = (o, config) -> ((PackageServiceImpl) o).onLoad(config.read("package", JSONObject.class));
            onStartAction = o -> ((PackageServiceImpl) o).onStart();
            onUnloadAction = o -> {
            };
        }}, new ServiceProviderMetadata() {{
            // Second entry, for IPackageInnerService; only serviceType differs from the first.
            path = "";
            serviceType = IPackageInnerService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            // Same list object as above, so the seven injections are declared once for both
            // interfaces.
            serviceFindings = findings;
            onLoadAction = (o, config) -> ((PackageServiceImpl) o).onLoad(config.read("package", JSONObject.class));
            onStartAction = o -> ((PackageServiceImpl) o).onStart();
            onUnloadAction = o -> {
            };
        }}};
    }

    /**
     * Each setter below casts the raw object to PackageServiceImpl and writes one field; any other
     * class raises ClassCastException.
     */
    private static void setGatewayService(Object service, IGatewayService _service) {
        ((PackageServiceImpl) service).gatewayService = _service;
    }

    /**
     * Returns a raw Action1 so it fits the finding factory. It captures service and does nothing
     * until the framework calls it with the located IGatewayService.
     */
    private static Action1 gatewayServiceAction(Object service) {
        return (Action1<IGatewayService>) gatewayService -> setGatewayService(service, gatewayService);
    }

    private static void setGatewayInnerService(Object service, IGatewayInnerService _service) {
        ((PackageServiceImpl) service).gatewayInnerService = _service;
    }

    private static Action1 gatewayInnerServiceAction(Object service) {
        return (Action1<IGatewayInnerService>) gatewayInnerService -> setGatewayInnerService(service, gatewayInnerService);
    }

    private static void setDispatcherService(Object service, IDispatcherService _service) {
        ((PackageServiceImpl) service).dispatcherService = _service;
    }

    private static Action1 dispatcherServiceAction(Object service) {
        return (Action1<IDispatcherService>) dispatcherService -> setDispatcherService(service, dispatcherService);
    }

    private static void setMigrateDataHelper(Object service, IMigrateDataHelper _service) {
        ((PackageServiceImpl) service).migrateDataHelper = _service;
    }

    /**
     * The data-migration helper is injected the same way as the services, into its own
     * migrateDataHelper field.
     */
    private static Action1 migrateDataHelperAction(Object service) {
        return (Action1<IMigrateDataHelper>) migrateDataHelper -> setMigrateDataHelper(service, migrateDataHelper);
    }

    private static void setDeviceInnerService(Object service, IDeviceInnerService _service) {
        ((PackageServiceImpl) service).deviceInnerService = _service;
    }

    private static Action1 deviceInnerServiceAction(Object service) {
        return (Action1<IDeviceInnerService>) deviceInnerService -> setDeviceInnerService(service, deviceInnerService);
    }

    private static void setDeviceService(Object service, IDeviceService _service) {
        ((PackageServiceImpl) service).deviceService = _service;
    }

    private static Action1 deviceServiceAction(Object service) {
        return (Action1<IDeviceService>) deviceService -> setDeviceService(service, deviceService);
    }

    private static void setErrorMsgHelper(Object service, IErrorMsgHelper _service) {
        ((PackageServiceImpl) service).errorMsgHelper = _service;
    }

    /**
     * Last pair. Adding a dependency takes a new field, a setter and action pair like this one,
     * and a matching record in init.
     */
    private static Action1 errorMsgHelperAction(Object service) {
        return (Action1<IErrorMsgHelper>) errorMsgHelper -> setErrorMsgHelper(service, errorMsgHelper);
    }

}
