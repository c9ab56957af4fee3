/*
 * Holds package-level settings (retail id, app key, language lists, engine language, GDPR flag,
 * init state) and answers provider-lookup queries through the dispatcher's service manager. onLoad
 * fills configLanguageList from the "package" config; onStart copies it into packageLanguageList
 * through getPackageLanguageList, so getRecommendedLanguage only sees languages once onStart has
 * run after onLoad. initializeSDK connects the default gateway, then migrates cached data, and
 * only then marks the SDK initialized. getEngineLanguage falls back from the field to device
 * preferences and then to getRecommendedLanguage.
 */
package com.dc.angry.inner.service.external;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.ano.Hide;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IDispatcherService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.global.ExternalApiMapper;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.ExHandleUtils;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@ServiceProviders({
        @ServiceProvider(IPackageService.class),
        @ServiceProvider(IPackageInnerService.class)
})
public class PackageServiceImpl implements IPackageService, IPackageInnerService {

    @FindService
    IGatewayService  gatewayService;
    @FindService
    IGatewayInnerService gatewayInnerService;
    @FindService
    IDispatcherService dispatcherService;
    @FindService
    IDeviceService deviceService;
    @FindService
    IMigrateDataHelper migrateDataHelper;
    @FindService
    IDeviceInnerService deviceInnerService;
    @FindService
    IErrorMsgHelper errorMsgHelper;

    // Read from config in onLoad, and replaced by flexionChannelDSLConfig when its value is "50"
    // and the manifest channel matches.
    private String retailId;

    private String appKey;

    private String engineLanguage;

    private boolean gdprPermitted = false;

    private boolean sdkInitialized = false;

    // Mirrors the config language_list and is replaced in full on each onLoad.
    private List<String>configLanguageList;

    // The separate copy filled by onStart; this is the only list that getRecommendedLanguage
    // consults.
    private List<String>packageLanguageList;


    public PackageServiceImpl() {
        configLanguageList = new ArrayList<>();
        packageLanguageList = new ArrayList<>();
    }

    void onStart() {
        getPackageLanguageList().await(new Tasker.StubAwait<List<String>>(){
            @Override
            public void onSuccess(List<String> value) {
                updateLanguageList(value);
            }

            public void updateLanguageList(List<String>list) {
                // Copies into this separate list rather than keeping a reference, so later changes
                // to configLanguageList don't show here until onStart runs again.
                packageLanguageList.clear();
                packageLanguageList.addAll(list);
            }
        });
    }

    void onLoad(@ConfigName("package") JSONObject config) {

        JSONArray languageArr = config.getJSONArray("language_list");
        configLanguageList.clear();
        for(int i = 0; i < languageArr.size(); i ++) {
            configLanguageList.add(languageArr.getString(i));
        }

        // Both keys carry an "@" prefix in config.
        retailId = config.getString("@retail_id");

        appKey = config.getString("@app_key");

        // Only retail id "50" looks at the manifest channel; otherwise the config values stand.
        if("50".equals(retailId)) {
            flexionChannelDSLConfig();
        }
    }

    private void flexionChannelDSLConfig() {
        try {
            ApplicationInfo appInfo = com.dc.angry.utils.common.Utils.getApp()
                    .getPackageManager()
                    .getApplicationInfo(
                            com.dc.angry.utils.common.Utils.getApp().getPackageName(),
                            PackageManager.GET_META_DATA
                    );

            // A channel other than the three listed leaves retailId and appKey unchanged; if the
            // app has no meta-data, metaData is null and the resulting exception is caught and
            // logged below.
            String channel = appInfo.metaData.getString("CHANNEL");
            if(channel != null) {
                switch (channel) {
                    case "amazon": {
                        retailId = "152";
                        appKey = "APP_KEY_PLACEHOLDER_amazon";
                        break;
                    }

                    case "amazon3p": {
                        retailId = "153";
                        appKey = "APP_KEY_PLACEHOLDER_amazon3p";
                        break;
                    }

                    case "samsungapps": {
                        retailId = "151";
                        appKey = "APP_KEY_PLACEHOLDER_samsungapps";
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Agl.logCode(ExHandleUtils.exMsg(e));
        }
    }

    // Returns an empty list instead of failing when the dispatcher or its service manager is
    // absent.
    private List<String> getProviders(Class<?> provider) {
        if( dispatcherService == null
                || dispatcherService.getServiceMgr() == null) {
            return new ArrayList<>();
        }
        return dispatcherService.getServiceMgr().getExtras(provider);
    }

    @Override
    public List<String> getLoginServiceProviders() {
        return getProviders(ILoginService.class);
    }

    @Override
    public boolean isInitialized() {
        return sdkInitialized;
    }

    @Override
    public List<String> getServiceProviders(String serviceName) {
        // Unknown service names give an empty list rather than an error.
        Class<?>serviceCls = ExternalApiMapper.get(serviceName);
        if(serviceCls == null) {
            return new ArrayList<>();
        }
        return getProviders(serviceCls);
    }

    @Override
    public List<String> getShareServiceProviders() {
        return getProviders(IShareService.class);
    }

    @Override
    public List<String> getPayServiceProviders() {
        return getProviders(IPayService.class);
    }

    @Override
    public Boolean isDcAccountAvailable() {
        return true;
    }

    @Override
    public ITask<String> getVersionInfo() {
        IGatewayService.GatewayRequestInfo info = new IGatewayService.GatewayRequestInfo();
        info.httpPath = "GetClientRetailInfo";
        info.servicePath = "approute";
        // Sends a request to the approute service at GetClientRetailInfo and completes with only
        // the response body.
        return Tasker.from(gatewayService.distribute(info)).map(ret -> ret.body).toTask();
    }

    @Override
    public Boolean isServiceExists(String serviceName, String classImp) {

        // Empty names, a null implementation name and names unknown to ExternalApiMapper all
        // answer false before any lookup.
        if(TextUtils.isEmpty(serviceName) || classImp == null) {
            return false;
        }
        Class<?>cls = ExternalApiMapper.get(serviceName);
        if(cls == null) {
            return false;
        }

        return ServiceFinderProxy.findService(cls, classImp) != null;
    }

    @Override
    public ITask<AngryVoid> initializeSDK(String data) {
        // The steps run in order: gateway connection, then cache migration with data, and
        // sdkInitialized becomes true only when both succeed.
        return Tasker.from(gatewayInnerService.startConnectDefaultGateway())
                .taskMap(suc -> migrateDataHelper.migrateCache(data))
                .map(suc -> {
                    sdkInitialized = true;
                    return AngryVoid.instance;
                })
                .doOnError(ex -> {
                    // exCode and exMsg stay null unless the failure is a MigrateDataException,
                    // whose code and info are passed on in the wrapped error.
                    Integer exCode = null;
                    String exMsg = null;

                    if(ex instanceof IMigrateDataHelper.MigrateDataException) {
                        exCode = ((IMigrateDataHelper.MigrateDataException)ex).getCode();
                        exMsg = ((IMigrateDataHelper.MigrateDataException)ex).getInfo();
                    }

                    return Tasker.error(
                            PackageExFactory.PACKAGE_INIT_FAILED.create(
                                    ex, exCode, exMsg
                            )
                    );
                })
                .toTask();
    }

    @Override
    public void setEngineLanguage(String language) {
        // Empty values are ignored; otherwise the language is persisted, cached in the field and
        // used to reload error messages, in that order.
        if(TextUtils.isEmpty(language)) {
            return;
        }

        PreferManager.useDevice().set("engineLanguage", language);
        this.engineLanguage = language;
        errorMsgHelper.load(language);
    }

    @Override
    public void setGDPRPermission(Boolean gdprPermitted) {
        this.gdprPermitted = gdprPermitted;
    }

    @Override
    @Hide
    public Boolean isGDPREnabled() {
        return gdprPermitted;
    }

    @Override
    @Hide
    public String getEngineLanguage() {
        // Loads lazily from device preferences; when nothing is stored the recommended language is
        // returned without caching, so it is recomputed on each call until a language is set.
        if(TextUtils.isEmpty(engineLanguage)) {
            engineLanguage = PreferManager.useDevice().get("engineLanguage", "");
            if(TextUtils.isEmpty(engineLanguage)) {
                return getRecommendedLanguage();
            }
        }
        return engineLanguage;
    }

    @Override
    public ITask<List<String>> getPackageLanguageList() {
        return Tasker.just(configLanguageList).toTask();
    }

    @Override
    public String getRetailId() {
        return retailId;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public boolean provideExitUI() {
        return deviceInnerService.provideExitUI();
    }

    @Override
    public String getRecommendedLanguage() {
        // Example: with packageLanguageList [en, ja], device language "fr" and system language
        // "zh", neither is listed, so the result is "zh-tw"; with a system language of "ja" it
        // would be "ja".
        String defaultLanguage = "en";

        // Retail id "3" switches the fallback to "ar".
        if("3".equals(getRetailId())) {
            defaultLanguage = "ar";
        }

        // With no package languages the default is returned without checking device or system
        // language.
        if(packageLanguageList.size() == 0) {
            return defaultLanguage;
        }

        String systemLanguage = Locale.getDefault().getLanguage().toLowerCase();
        String deviceLanguage = deviceService.getDeviceLanguage();


        // The device service's language takes priority over the system locale.
        if(packageLanguageList.contains(deviceLanguage)) {
            return deviceLanguage;
        }

        if(packageLanguageList.contains(systemLanguage)) {
            return systemLanguage;
        }

        // Any Chinese system locale falls back to "zh-tw", even when the package list lacks it.
        if(systemLanguage.startsWith("zh")) {
            return "zh-tw";
        }

        return defaultLanguage;
    }

}
