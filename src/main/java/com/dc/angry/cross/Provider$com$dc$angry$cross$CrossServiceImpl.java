/*
 * Registers CrossServiceImpl with the service framework. init returns one metadata entry whose
 * getter hands out a single shared instance, marked for JUST initialisation and bound to
 * ICrossService with an empty path and extra. The entry declares one dependency at helper/invoker;
 * when that helper is found, the action built by createHelperAction writes it into the instance's
 * invokerHelper field. The load, start and unload hooks route to methods with empty bodies.
 */
package com.dc.angry.cross;

import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.api.service.internal.ICrossService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$cross$CrossServiceImpl implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        ServiceProviderMetadata[] metaArr = new ServiceProviderMetadata[1];
        final InstanceProvider<CrossServiceImpl> instanceProvider = new InstanceProvider<>(CrossServiceImpl::new);
        final List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("helper/invoker", IInvokerInterceptHelper.class, "", obj -> createHelperAction(obj)));
        metaArr[0] = new ServiceProviderMetadata() {{
            path = "";
            serviceType = ICrossService.class;
            extra = "";
            serviceGetter = instanceProvider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            onLoadAction = (obj, configManager) -> loadConfig(obj, configManager);
            onStartAction = (obj) -> startService(obj);
            onUnloadAction = obj -> releaseService(obj);
        }};
        return metaArr;
    }

    private static void loadConfig(Object obj, IConfigManager configManager) {
    }

    private static void startService(Object serviceObj) {
    }

    private static void releaseService(Object serviceObj) {
    }

    private static Action1 createHelperAction(Object obj) {
        return t -> setInvokerHelper(obj, (IInvokerInterceptHelper) t);
    }

    /**
     * The cast assumes the object handed to the finding action is a CrossServiceImpl; any other
     * object throws ClassCastException.
     */
    private static void setInvokerHelper(Object obj, IInvokerInterceptHelper t) {
        CrossServiceImpl serviceObj = (CrossServiceImpl) obj;
        serviceObj.invokerHelper = t;
    }

}
