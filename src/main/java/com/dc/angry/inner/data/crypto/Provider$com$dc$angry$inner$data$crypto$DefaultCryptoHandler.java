package com.dc.angry.inner.data.crypto;

import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers DefaultCryptor as an ICryptoHandler under path "net". The extra "NONE_HANDLE" (a
 * MessageProtos.DataHandleType) names the data handling it does: it passes bodies on as they are.
 */
public class Provider$com$dc$angry$inner$data$crypto$DefaultCryptoHandler implements IGenProvider {

  @Override
  public ServiceProviderMetadata[] init() {
    InstanceProvider<DefaultCryptor> instanceProvider = new InstanceProvider<>(DefaultCryptor::new);
    // The list stays empty because DefaultCryptor has no @FindService fields to bind.
    List<ServiceFindingMetadata> serviceFindings = new ArrayList<>();
    return new ServiceProviderMetadata[]{
        new ServiceProviderMetadata() {
          {
            this.path = "net";
            this.serviceType = ICryptoHandler.class;
            this.extra = "NONE_HANDLE";
            this.serviceGetter = instanceProvider::getSingleTon;
            this.initialType = InitialType.JUST;
            this.serviceFindings = serviceFindings;
            this.onLoadAction = (service, configManager) -> loadConfig(service, configManager);
            this.onStartAction = (service) -> startService(service);
            this.onUnloadAction = (service) -> stopService(service);
          }

          // The load, start and unload hooks do nothing; the handler keeps no state of its own.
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
