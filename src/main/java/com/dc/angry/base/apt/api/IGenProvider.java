package com.dc.angry.base.apt.api;

import com.dc.angry.base.apt.meta.ServiceProviderMetadata;

/**
 * A generated provider: the entries under which one implementation is registered.
 */
public interface IGenProvider {

    ServiceProviderMetadata[] init();
}
