/*
 * Lists one module's service providers through IGenManager. It defines no type-to-value entries,
 * and getServiceProviders returns 23 provider objects covering external services, internal
 * services, helpers, and compress and crypto handlers. Each provider class is named after the
 * package and class it provides, with dollar signs in place of dots.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.inner.data.compress.Provider$com$dc$angry$inner$data$compress$GzipCompressHandler;
import com.dc.angry.inner.data.compress.Provider$com$dc$angry$inner$data$compress$NoneCompressHandler;
import com.dc.angry.inner.data.compress.Provider$com$dc$angry$inner$data$compress$ZstdCompressHandler;
import com.dc.angry.inner.data.crypto.Provider$com$dc$angry$inner$data$crypto$CurrentCryptoHandler;
import com.dc.angry.inner.data.crypto.Provider$com$dc$angry$inner$data$crypto$DefaultCryptoHandler;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$AccountService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$DeviceService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$EngineLogService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$EventService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$NativeLogService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$NetService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$NotifyService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$PackageService;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$ErrorMessageHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$EventDaoHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$LoginHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$MigrateDataHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$PayHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$InvokerInterceptHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$PlatformFuncRegisterHelper;
import com.dc.angry.inner.service.internal.Provider$com$dc$angry$inner$service$internal$AndroidService;
import com.dc.angry.inner.service.internal.Provider$com$dc$angry$inner$service$internal$BackendLogService;
import com.dc.angry.inner.service.internal.Provider$com$dc$angry$inner$service$internal$UserService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state. Both methods build their results anew on each call, so any instance behaves the
 * same as another.
 */
public class GenManager$inner implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        // Returns a new empty map on every call, so this module adds no type definitions.
        return new HashMap<>();    }

    @Override
    public IGenProvider[] getServiceProviders() {
        // Each call creates a new array of new provider instances, so providers are never shared
        // between calls. There are three compress handler providers (Zstd, Gzip, None) and two
        // crypto handler providers (Default, Current). Several names match the service names that
        // GenManager$api maps, such as NetService, AccountService, DeviceService, EventService and
        // PackageService. LoginHelper, PayHelper and InvokerInterceptHelper likewise match
        // ILoginHelper, IPayHelper and IInvokerInterceptHelper in GenManager$api's definitions.
        return new IGenProvider[]{
                new Provider$com$dc$angry$inner$service$external$NotifyService(),

                new Provider$com$dc$angry$inner$service$internal$BackendLogService(),

                new Provider$com$dc$angry$inner$service$external$EventService(),

                new Provider$com$dc$angry$inner$data$compress$ZstdCompressHandler(),

                new Provider$com$dc$angry$inner$data$compress$GzipCompressHandler(),

                new Provider$com$dc$angry$inner$service$external$AccountService(),

                new Provider$com$dc$angry$inner$service$external$DeviceService(),

                new Provider$com$dc$angry$inner$service$helper$LoginHelper(),

                new Provider$com$dc$angry$inner$service$helper$PayHelper(),

                new Provider$com$dc$angry$inner$service$external$EngineLogService(),

                new Provider$com$dc$angry$inner$service$helper$EventDaoHelper(),

                new Provider$com$dc$angry$inner$service$external$NativeLogService(),

                new Provider$com$dc$angry$inner$service$helper$PlatformFuncRegisterHelper(),

                new Provider$com$dc$angry$inner$service$helper$InvokerInterceptHelper(),

                new Provider$com$dc$angry$inner$data$compress$NoneCompressHandler(),

                new Provider$com$dc$angry$inner$data$crypto$DefaultCryptoHandler(),

                new Provider$com$dc$angry$inner$service$helper$MigrateDataHelper(),

                new Provider$com$dc$angry$inner$service$internal$AndroidService(),

                new Provider$com$dc$angry$inner$service$internal$UserService(),

                new Provider$com$dc$angry$inner$data$crypto$CurrentCryptoHandler(),

                new Provider$com$dc$angry$inner$service$helper$ErrorMessageHelper(),

                new Provider$com$dc$angry$inner$service$external$PackageService(),

                new Provider$com$dc$angry$inner$service$external$NetService(),

        };
    }
}
