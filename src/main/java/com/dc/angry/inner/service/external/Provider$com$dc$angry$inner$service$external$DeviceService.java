/*
 * Registers one DeviceServiceImpl provider under two interfaces, IDeviceService and
 * IDeviceInnerService. Both entries use the same getSingleTon getter and the same two-item
 * findings list. Through cast-and-assign setters, that list injects an IAndroidService and an
 * IPackageService into fields of the instance. Each entry's load hook reads the package section of
 * the config as a JSONObject and hands it to onLoad. Its start hook calls onStart, and unload does
 * nothing.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$DeviceService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // One provider backs both entries below, which is how the two interfaces reach the same
        // getter.
        InstanceProvider<DeviceServiceImpl> provider = new InstanceProvider<>(DeviceServiceImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Both records leave path and extra empty. The lambdas build their setter action only once
        // the framework passes in the service object.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
                o -> androidServiceAction(o)));
        findings.add(ServiceFindingMetadata.create("", IPackageService.class, "",
                o -> packageServiceAction(o)));

        // First entry, for the public device interface.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = IDeviceService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            // config.read pulls the package key typed as JSONObject. The object is cast to
            // DeviceServiceImpl, so the getter must return that class.
            onLoadAction = (o, config) -> ((DeviceServiceImpl) o).onLoad(config.read("package", JSONObject.class));
            onStartAction = o -> ((DeviceServiceImpl) o).onStart();
            onUnloadAction = o -> {
            };
        }}, new ServiceProviderMetadata() {{
            // The second entry, for IDeviceInnerService, matches the first field by field except
            // for serviceType.
            path = "";
            serviceType = IDeviceInnerService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            // Reuses the same list object, so a record added to findings applies to both entries.
            serviceFindings = findings;
            onLoadAction = (o, config) -> ((DeviceServiceImpl) o).onLoad(config.read("package", JSONObject.class));
            onStartAction = o -> ((DeviceServiceImpl) o).onStart();
            onUnloadAction = o -> {
            };
        }}};
    }

    /**
     * Writes straight into the instance's field; a non-DeviceServiceImpl object fails with
     * ClassCastException.
     */
    private static void setAndroidService(Object service, IAndroidService _service) {
        ((DeviceServiceImpl) service).androidService = _service;
    }

    private static Action1 androidServiceAction(Object service) {
        return (Action1<IAndroidService>) androidService -> setAndroidService(service, androidService);
    }

    private static void setPackageService(Object service, IPackageService _service) {
        ((DeviceServiceImpl) service).packageService = _service;
    }

    /**
     * The raw Action1 returned here holds the service object and sets packageService only when the
     * located IPackageService is passed in.
     */
    private static Action1 packageServiceAction(Object service) {
        return (Action1<IPackageService>) packageService -> setPackageService(service, packageService);
    }

}
