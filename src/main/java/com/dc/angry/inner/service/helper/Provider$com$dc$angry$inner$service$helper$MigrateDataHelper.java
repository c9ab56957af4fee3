/*
 * Declares MigrateDataHelperImpl to the container at the root path with no extra and wires six
 * dependencies into it through setter actions. Two of the findings are qualified: the login helper
 * is fetched from its own path and the monitor by an extra tag. A change to either of those
 * registrations has to be matched here. The load, start and unload hooks are empty, so the helper
 * does no migration work during the lifecycle.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers MigrateDataHelperImpl as IMigrateDataHelper and lists the six services to inject into
 * it. No work is done on load, start or unload.
 */
public class Provider$com$dc$angry$inner$service$helper$MigrateDataHelper implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // The constructor reference is stored but not invoked, so the helper is made by the
        // provider, not here.
        InstanceProvider<MigrateDataHelperImpl> provider = new InstanceProvider<>(MigrateDataHelperImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The device service is looked up at the root with no extra, like most findings in this
        // list.
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "",
                o -> deviceServiceAction(o)));
        // The login helper lives at its defined path "helper/login", not at the root.
        findings.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "",
                o -> loginHelperAction(o)));
        // The legacy events go to the monitor registered with extra "dianchu".
        findings.add(ServiceFindingMetadata.create("", IMonitorService.class, "dianchu",
                o -> monitorServiceAction(o)));
        // IErrorMsgHelper and IEventDaoHelper are registered at the root path by the sibling
        // providers in this package, so these root lookups match those registrations.
        findings.add(ServiceFindingMetadata.create("", IErrorMsgHelper.class, "",
                o -> errorMsgHelperAction(o)));
        findings.add(ServiceFindingMetadata.create("", IEventDaoHelper.class, "",
                o -> eventDaoHelperAction(o)));
        // The found service goes into a field named mAndroidService, not androidService as in the
        // other helpers, so its setter must use that name.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
                o -> androidServiceAction(o)));

        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = IMigrateDataHelper.class;
            extra = "";
            // Each call of the getter goes through the one provider built above.
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            // The config argument is unused, so the migrate helper reads nothing from the
            // configuration.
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
    private static void setDeviceService(Object service, IDeviceService _service) {
        ((MigrateDataHelperImpl) service).deviceService = _service;
    }

    /**
     * Captures the helper instance, so the found IDeviceService is written to that object.
     */
    private static Action1 deviceServiceAction(Object service) {
        return (Action1<IDeviceService>) deviceService -> setDeviceService(service, deviceService);
    }

    private static void setLoginHelper(Object service, ILoginHelper _service) {
        ((MigrateDataHelperImpl) service).loginHelper = _service;
    }

    /**
     * In this file, only this action sets loginHelper, and it stores whatever the "helper/login"
     * lookup yields.
     */
    private static Action1 loginHelperAction(Object service) {
        return (Action1<ILoginHelper>) loginHelper -> setLoginHelper(service, loginHelper);
    }

    private static void setMonitorService(Object service, IMonitorService _service) {
        ((MigrateDataHelperImpl) service).monitorService = _service;
    }

    /**
     * Receives the monitor that the "dianchu" extra selects. A monitor registered without that
     * extra does not match this finding.
     */
    private static Action1 monitorServiceAction(Object service) {
        return (Action1<IMonitorService>) monitorService -> setMonitorService(service, monitorService);
    }

    private static void setErrorMsgHelper(Object service, IErrorMsgHelper _service) {
        ((MigrateDataHelperImpl) service).errorMsgHelper = _service;
    }

    /**
     * The stored error-message helper comes from the root registration made by the sibling
     * provider.
     */
    private static Action1 errorMsgHelperAction(Object service) {
        return (Action1<IErrorMsgHelper>) errorMsgHelper -> setErrorMsgHelper(service, errorMsgHelper);
    }

    private static void setEventDaoHelper(Object service, IEventDaoHelper _service) {
        ((MigrateDataHelperImpl) service).eventDaoHelper = _service;
    }

    /**
     * The event DAO helper injected here is the one that reads and clears the legacy event table.
     */
    private static Action1 eventDaoHelperAction(Object service) {
        return (Action1<IEventDaoHelper>) eventDaoHelper -> setEventDaoHelper(service, eventDaoHelper);
    }

    private static void setAndroidService(Object service, IAndroidService _service) {
        ((MigrateDataHelperImpl) service).mAndroidService = _service;
    }

    private static Action1 androidServiceAction(Object service) {
        // The lambda parameter shares the field's name, but it is only the found service; the
        // setter does the write.
        return (Action1<IAndroidService>) mAndroidService -> setAndroidService(service, mAndroidService);
    }

}
