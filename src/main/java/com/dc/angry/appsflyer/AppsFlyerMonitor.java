package com.dc.angry.appsflyer;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the game's events to AppsFlyer, set up with appsflyer_config's dev_key:
 * <pre>
 * "appsflyer_config": { "dev_key": "..." }
 * </pre>
 */
@ServiceProviders({
        @ServiceProvider(value = IMonitorService.class, extra = "appsflyer"),
        @ServiceProvider(value = IPluginUniqueService.class, extra = "appsflyer")})
public class AppsFlyerMonitor implements IMonitorService, IPluginUniqueService {

    @FindService
    IAndroidService mAndroidService;

    private String devKey;
    /**
     * Stays null until OnCreate is delivered. Every track method checks it, so events sent earlier
     * are dropped, not queued.
     */
    private AppsFlyerLib appsFlyer;

    void onLoad(JSONObject config) {
        devKey = config.getString("dev_key");
    }

    /**
     * The SDK is set up and started only inside the OnCreate callback, where the application is
     * known.
     */
    void onStart() {
        mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, e -> {
            AppsFlyerLib lib = AppsFlyerLib.getInstance();
            lib.init(devKey, null, mAndroidService.getApplication());
            lib.start(mAndroidService.getApplication());
            appsFlyer = lib;
        });
    }

    /**
     * Dispatches on type as the Firebase monitor does: "pay", "login" and "level" map to AppsFlyer's
     * in-app events, and any other type is logged under its own name with the values as given.
     */
    @Override
    public void doMonitor(String type, String event, JSONObject appends) {
        Map<String, Object> values = new HashMap<>();
        String name;
        if ("pay".equals(type)) {
            name = AFInAppEventType.PURCHASE;
            if (appends != null && appends.containsKey("revenue"))
                values.put(AFInAppEventParameterName.REVENUE, appends.getFloatValue("revenue"));
            if (appends != null && appends.containsKey("currency"))
                values.put(AFInAppEventParameterName.CURRENCY, appends.getString("currency"));
        } else if ("login".equals(type)) {
            name = AFInAppEventType.LOGIN;
            if (appends != null && appends.containsKey("uid"))
                values.put(AFInAppEventParameterName.CUSTOMER_USER_ID, appends.getString("uid"));
        } else if ("level".equals(type)) {
            name = AFInAppEventType.LEVEL_ACHIEVED;
            if (appends != null && appends.containsKey("level_value"))
                values.put(AFInAppEventParameterName.LEVEL, appends.getString("level_value"));
        } else {
            name = type;
            if (appends != null)
                values.putAll(appends);
        }
        if (appsFlyer != null)
            appsFlyer.logEvent(mAndroidService.getApplication(), name, values);
    }

    @Override
    public Map<String, String> getPluginExtraInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("dev_key", devKey);
        return info;
    }
}
