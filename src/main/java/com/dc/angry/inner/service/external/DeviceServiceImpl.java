package com.dc.angry.inner.service.external;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.EncryptUtils;

import java.util.Locale;

/**
 * Facts of the device: its ids, model, OS and language, and whether the package provides its
 * own exit UI.
 */
@ServiceProviders({
        @ServiceProvider(IDeviceService.class),
        @ServiceProvider(IDeviceInnerService.class)
})
public class DeviceServiceImpl implements IDeviceService, IDeviceInnerService {

    @FindService
    IAndroidService androidService;
    @FindService
    IPackageService packageService;

    private boolean exitUI;

    void onLoad(@ConfigName("package") JSONObject config) {
        // Absent means the game shows its own exit UI.
        exitUI = config != null && config.getBooleanValue("provide_exit_ui");
    }

    void onStart() {
        // Makes and stores the SDK's device id before any request needs it.
        DeviceUtil.getDeviceId();
    }

    /**
     * The id the game engine gives this device: the MD5 of ANDROID_ID as lowercase hex, as Unity's
     * deviceUniqueIdentifier is on Android. Without an ANDROID_ID it is the SDK's device id.
     */
    @Override
    public String getEngineDeviceId() {
        String androidId = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return getDcDeviceId();
        }
        return EncryptUtils.encryptMD5ToString(androidId);
    }

    @Override
    public String getDcDeviceId() {
        return DeviceUtil.getDeviceId();
    }

    /**
     * The device model, e.g. "Pixel 7".
     */
    @Override
    public String getDeviceType() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * The language the device is set to, in the form of the package's language list: lowercase,
     * "zh-tw" for traditional and "zh-cn" for simplified Chinese.
     */
    @Override
    public String getDeviceLanguage() {
        Locale locale = context().getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);
        if ("zh".equals(language)) {
            String country = locale.getCountry().toUpperCase(Locale.ROOT);
            boolean traditional = "Hant".equals(locale.getScript())
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? "zh-tw" : "zh-cn";
        }
        return language;
    }

    @Override
    public boolean provideExitUI() {
        return exitUI;
    }

    private Context context() {
        return androidService.getContext();
    }
}
