/*
 * Registers NetServiceImpl under INetService through the getSingleTon getter of an
 * InstanceProvider. It declares no dependencies. Its one active hook is load, which reads the
 * cdn_configs section of the config as a JSONObject and passes it to onLoad; start and unload do
 * nothing.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$NetService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<NetServiceImpl> provider = new InstanceProvider<>(NetServiceImpl::new);
        // Empty, so no fields are injected into the instance.
        List<ServiceFindingMetadata> findings = new ArrayList<>();

        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = INetService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            // The object is cast to NetServiceImpl, so the getter must hand out that class; the
            // cdn_configs key selects the config section.
            onLoadAction = (o, config) -> ((NetServiceImpl) o).onLoad(config.read("cdn_configs", JSONObject.class));
            onStartAction = o -> {
            };
            onUnloadAction = o -> {
            };
        }}};
    }

}
