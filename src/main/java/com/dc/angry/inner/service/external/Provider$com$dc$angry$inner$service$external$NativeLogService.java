/*
 * Registers NativeLogServiceImpl under INativeLogService, using the getSingleTon getter of an
 * InstanceProvider wrapped around its constructor. It lists no dependencies and its three
 * lifecycle hooks are empty, so the instance receives neither injected fields nor config.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.INativeLogService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$NativeLogService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<NativeLogServiceImpl> provider = new InstanceProvider<>(NativeLogServiceImpl::new);
        // No finding records, so the framework sets no fields on this service.
        List<ServiceFindingMetadata> findings = new ArrayList<>();

        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = INativeLogService.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
            // Ignores both the object and the config it is given.
            onLoadAction = (o, config) -> {
            };
            onStartAction = o -> {
            };
            onUnloadAction = o -> {
            };
        }}};
    }

}
