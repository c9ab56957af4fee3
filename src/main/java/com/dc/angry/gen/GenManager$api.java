/*
 * Supplies one module's service wiring through IGenManager. A static block, run once when the
 * class is initialized, pairs 20 service names with interface types via ExternalApiMapper.
 * getServiceDefines returns a map from 7 interface types to string values, and getServiceProviders
 * returns no providers.
 */
package com.dc.angry.gen;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IAdService;
import com.dc.angry.api.service.external.IAuthenticateService;
import com.dc.angry.api.service.external.IDevicePushService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IEngineLogService;
import com.dc.angry.api.service.external.IEventService;
import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INativeLogService;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.api.service.external.IVerificateService;
import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.api.service.internal.IPluginService;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.global.ExternalApiMapper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$api implements IGenManager {
    static {
        ExternalApiMapper.map("ShareService", IShareService.class);
        ExternalApiMapper.map("DeviceService", IDeviceService.class);
        ExternalApiMapper.map("PluginUniqueService", IPluginUniqueService.class);
        ExternalApiMapper.map("PayService", IPayService.class);
        ExternalApiMapper.map("AdService", IAdService.class);
        ExternalApiMapper.map("MonitorService", IMonitorService.class);
        ExternalApiMapper.map("NotifyService", INotifyService.class);
        ExternalApiMapper.map("LoginService", ILoginService.class);
        ExternalApiMapper.map("AuthenticateService", IAuthenticateService.class);
        ExternalApiMapper.map("NativeLogService", INativeLogService.class);
        ExternalApiMapper.map("PackageService", IPackageService.class);
        ExternalApiMapper.map("VerificateService", IVerificateService.class);
        ExternalApiMapper.map("GatewayService", IGatewayService.class);
        ExternalApiMapper.map("AccountService", IAccountService.class);
        ExternalApiMapper.map("PushService", IPushService.class);
        ExternalApiMapper.map("EventService", IEventService.class);
        ExternalApiMapper.map("EngineLogService", IEngineLogService.class);
        ExternalApiMapper.map("NetService", INetService.class);
        ExternalApiMapper.map("StaffService", IStaffService.class);
        ExternalApiMapper.map("FAQService", IFAQService.class);
    }

    @Override
    public Map<Type, String> getServiceDefines() {
        // Built fresh on each call, so a caller that changes the returned map does not affect
        // later calls.
        Map<Type, String> result = new HashMap<>(); 
        // ICompressHandler and ICryptoHandler both get the value "net". Values may repeat, but
        // each type key appears only once.
        result.put(ICompressHandler.class, "net");
        result.put(IInvokerInterceptHelper.class, "helper/invoker");
        result.put(IDevicePushService.class, "push/device");
        result.put(IPayHelper.class, "helper/pay");
        result.put(ILoginHelper.class, "helper/login");
        result.put(ICryptoHandler.class, "net");
        // IPluginService's value is the single character "_". The other values are either "net" or
        // slash-separated strings.
        result.put(IPluginService.class, "_");
        return result;
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        // The array is empty, so this module contributes name mappings and type definitions only,
        // with no provider instances.
        return new IGenProvider[]{

        };
    }
}
