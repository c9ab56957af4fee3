/*
 * Resolves a service by its exported bean name: ExternalApiMapper gives the API class and
 * ServiceFinderProxy the instance for the extra key, with a RuntimeException when either step
 * finds nothing.
 */
package com.dc.angry.cross.preset;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.base.global.ExternalApiMapper;

public class NativeServicePreset implements INativePreset {
    @Override
    public Object findService(String beanName, String extra) {
        Class apiClass = ExternalApiMapper.get(beanName);
        if (apiClass == null) {
            throw new RuntimeException(String.format("serviceName: \"%s\" extra: \"%s\" not found", beanName, extra));
        }
        // Null and the strings null and nil are all normalized to an empty extra before the
        // lookup.
        extra = extra == null || extra.equals("null") || extra.equals("nil") ? "" : extra;
        Object service = ServiceFinderProxy.findService(apiClass, extra);
        if (service == null) {
            throw new RuntimeException(String.format("serviceName: \"%s\" extra: \"%s\" not found", beanName, extra));
        }
        return service;
    }
}
