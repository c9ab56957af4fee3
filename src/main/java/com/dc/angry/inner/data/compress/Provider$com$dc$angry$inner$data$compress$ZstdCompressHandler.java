/*
 * Registers ZstdCompressor as an ICompressHandler under path "net" with extra "ZSTD". It has no
 * dependencies, and its load, start and unload hooks are empty, so its only setup is the ZstdWrap
 * created in ZstdCompressor's constructor.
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

public class Provider$com$dc$angry$inner$data$compress$ZstdCompressHandler implements IGenProvider {

  @Override
  public ServiceProviderMetadata[] init() {
    // The instance is built through the no-argument constructor, which creates the ZstdWrap the
    // compressor uses.
    InstanceProvider<ZstdCompressor> instanceProvider = new InstanceProvider<>(ZstdCompressor::new);
    // An empty list, so no fields are injected.
    List<ServiceFindingMetadata> serviceFindings = new ArrayList<>();
    return new ServiceProviderMetadata[]{
        new ServiceProviderMetadata() {
          {
            this.path = "net";
            this.serviceType = ICompressHandler.class;
            // Matches the extra in ZstdCompressor's @ServiceProvider, so looking up "ZSTD" selects
            // this handler.
            this.extra = "ZSTD";
            this.serviceGetter = instanceProvider::getSingleTon;
            this.initialType = InitialType.JUST;
            this.serviceFindings = serviceFindings;
            this.onLoadAction = (service, configManager) -> loadConfig(service, configManager);
            this.onStartAction = (service) -> startService(service);
            this.onUnloadAction = (service) -> stopService(service);
          }

          // The hooks are empty, so no configuration is read.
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
