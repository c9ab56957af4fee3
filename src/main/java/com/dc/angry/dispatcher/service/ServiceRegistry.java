/*
 * Pairs one ServiceHolder with a mutable list of provider metadata, each entry carrying a list of
 * objects, and returns both exactly as stored.
 */
package com.dc.angry.dispatcher.service;

import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.tuple.Tuple2;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry {

    private final List<Tuple2<List<Object>, ServiceProviderMetadata>> services = new ArrayList<>();
    private final ServiceHolder holder = new ServiceHolder();

    public ServiceRegistry() {

    }

    public ServiceHolder getServiceHolder() {
        return holder;
    }

    public List<Tuple2<List<Object>, ServiceProviderMetadata>> getServices() {
        // The live list is returned, so callers that add to it change the registry's contents.
        return services;
    }
}
