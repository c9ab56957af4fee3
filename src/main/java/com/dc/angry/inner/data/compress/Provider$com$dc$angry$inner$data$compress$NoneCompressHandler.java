/*
 * Registers the NoneCompressor class as an ICompressHandler under path "net" with extra
 * "NONE_COMPRESS". It declares no dependencies, and its load, start and unload hooks do nothing,
 * so registration only tells the framework how to obtain the instance.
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

public class Provider$com$dc$angry$inner$data$compress$NoneCompressHandler implements IGenProvider {

  @Override
  public ServiceProviderMetadata[] init() {
    // The instance is created through NoneCompressor's no-argument constructor when serviceGetter
    // is first called.
    InstanceProvider<NoneCompressor> instanceProvider = new InstanceProvider<>(NoneCompressor::new);
    // An empty list, so nothing is injected into the instance.
    List<ServiceFindingMetadata> serviceFindings = new ArrayList<>();
    return new ServiceProviderMetadata[]{
        new ServiceProviderMetadata() {
          {
            this.path = "net";
            this.serviceType = ICompressHandler.class;
            // The extra is the key that tells this handler apart from the GZIP and ZSTD handlers
            // registered at the same path and type.
            this.extra = "NONE_COMPRESS";
            this.serviceGetter = instanceProvider::getSingleTon;
            this.initialType = InitialType.JUST;
            this.serviceFindings = serviceFindings;
            this.onLoadAction = (service, configManager) -> loadConfig(service, configManager);
            this.onStartAction = (service) -> startService(service);
            this.onUnloadAction = (service) -> stopService(service);
          }

          // These three hooks are empty, so no config is read and no start or stop work is done.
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
