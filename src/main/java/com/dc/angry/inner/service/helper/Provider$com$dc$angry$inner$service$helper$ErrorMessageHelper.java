/*
 * Tells the service container how to build and wire ErrorMessageHelperImpl. init returns a single
 * metadata record with the helper's service type, an empty path and extra, a getter bound to one
 * InstanceProvider, and one finding. That finding's action writes the found IAndroidService into
 * the helper's androidService field. All three lifecycle hooks are empty lambdas.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.helper.IErrorMsgHelper;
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
 * Registers ErrorMessageHelperImpl as IErrorMsgHelper and injects IAndroidService, whose context
 * reads the messages asset. Nothing is loaded until load(language) is called.
 */
public class Provider$com$dc$angry$inner$service$helper$ErrorMessageHelper implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // The constructor reference is passed in but not called here, so the provider decides when
        // the helper is created.
        InstanceProvider<ErrorMessageHelperImpl> provider = new InstanceProvider<>(ErrorMessageHelperImpl::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The last argument maps the helper instance o to the Action1 that later receives its
        // IAndroidService. The empty path and extra name the service's root registration.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
                o -> androidServiceAction(o)));

        // The double-brace form is an anonymous subclass whose instance block sets the inherited
        // fields.
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {{
            path = "";
            serviceType = IErrorMsgHelper.class;
            extra = "";
            serviceGetter = provider::getSingleTon;
            initialType = InitialType.JUST;
            serviceFindings = findings;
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
    private static void setAndroidService(Object service, IAndroidService _service) {
        ((ErrorMessageHelperImpl) service).androidService = _service;
    }

    private static Action1 androidServiceAction(Object service) {
        // The cast gives the lambda an IAndroidService parameter so the setter call compiles, and
        // the result is returned as a raw Action1.
        return (Action1<IAndroidService>) androidService -> setAndroidService(service, androidService);
    }

}
