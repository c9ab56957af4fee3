/*
 * Registers GzipCompressor as an ICompressHandler under path "net" with extra "GZIP". It declares
 * no dependencies, and its load, start and unload hooks do nothing, so the framework only needs to
 * create the instance.
 */
package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$data$compress$GzipCompressHandler implements IGenProvider {

  @Override
  public ServiceProviderMetadata[] init() {
    // The instance comes from GzipCompressor's no-argument constructor and is obtained when
    // serviceGetter is called.
    InstanceProvider<GzipCompressor> instanceProvider = new InstanceProvider<>(GzipCompressor::new);
    // An empty list, because GzipCompressor has no injected fields.
    List<ServiceFindingMetadata> serviceFindings = new ArrayList<>();
    return new ServiceProviderMetadata[]{
        new ServiceProviderMetadata() {
          {
            this.path = "net";
            this.serviceType = ICompressHandler.class;
            // Matches the extra in GzipCompressor's @ServiceProvider, which is the key callers use
            // to select GZIP.
            this.extra = "GZIP";
            this.serviceGetter = instanceProvider::getSingleTon;
            this.initialType = InitialType.JUST;
            this.serviceFindings = serviceFindings;
            this.onLoadAction = (service, configManager) -> loadConfig(service, configManager);
            this.onStartAction = (service) -> startService(service);
            this.onUnloadAction = (service) -> stopService(service);
          }

          // No configuration is read for this handler.
          private static void loadConfig(Object obj, IConfigManager configManager) {
          }

          private static void startService(Object obj) {
          }

          private static void stopService(Object obj) {
          }
        }
    };
  }
}
