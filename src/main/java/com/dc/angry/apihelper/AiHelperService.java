/*
 * Connects the ELva chat SDK as the FAQ, staff-chat and aihelper plugin service. onLoad keeps the
 * config and prepares an action that initialises the SDK with the current activity. onStart
 * registers that action for the Android OnCreate event, so onLoad must run first. showFAQ and
 * showStaffWindow open SDK screens with tag metadata built by packetInfo, and getPluginExtraInfo
 * echoes the three config keys.
 */
package com.dc.angry.apihelper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.utils.common.ConvertUtils;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServiceProviders({
        @ServiceProvider(IFAQService.class),
        @ServiceProvider(IStaffService.class),
        @ServiceProvider(value = IPluginUniqueService.class, extra = AiHelperService.PLUGIN_TAG),
})
class AiHelperService implements IFAQService, IPluginUniqueService, IStaffService {

    static final String PLUGIN_TAG = "aihelper";

    @FindService
    IAndroidService androidService;

    @FindService
    IPackageInnerService packageInnerService;

    private JSONObject config;
    private Action1<Object[]> lifeCycleAction;

    // A null config throws NullPointerException at the first getString. The three strings are read
    // once here and captured by the lambda, so init always uses the values present at load time.
    void onLoad(@ConfigName("aihelper_config") JSONObject config) {
        this.config = config;

        final String app_id = config.getString("app_id");
        final String app_key = config.getString("app_key");
        final String domain = config.getString("domain");

        lifeCycleAction = args -> {
            try {
                // Any exception from init is printed and swallowed, and the lifecycle args are
                // ignored.
                ELvaChatServiceSdk.init(androidService.getActivity(), app_key, domain, app_id);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        };
    }

    void onStart() {
        // If onLoad has not run yet, lifeCycleAction is still null when it is registered here.
        this.androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, lifeCycleAction);
    }

    @Override
    public void showFAQ(final IFAQService.FAQInfo info) {
        // ELva 客服
        ELvaChatServiceSdk.showElva(info.roleName, info.uid, info.serverId, info.staffFlag, packetInfo(info));
    }

    @Override
    public void showStaffWindow(final IStaffService.StaffInfo info) {
        ELvaChatServiceSdk.showConversation(info.uid, info.serverId, packetInfo(info));
    }

    // showFAQ passes a FAQInfo here, so FAQInfo is a StaffInfo. For roleId r7 and vip 3 the result
    // is {elva-custom-metadata: {elva-tags: [r7, viplv:3]}}. As a side effect it sets the SDK name
    // and language before each screen opens.
    private HashMap<String, Object> packetInfo(StaffInfo info) {
        List<String> obviousTagList = new ArrayList<>();
        obviousTagList.add(info.roleId);
        obviousTagList.add("viplv:" + info.vip);

        Map<String, Object> customTagList = new HashMap<>();
        customTagList.put("elva-tags", obviousTagList);

        HashMap<String, Object> objMap = new HashMap<>();
        objMap.put("elva-custom-metadata", customTagList);

        ELvaChatServiceSdk.setName(info.title);
        ELvaChatServiceSdk.setSDKLanguage(ConvertUtils._l2l(info.language));

        return objMap;
    }

    @Override
    public Map<String, String> getPluginExtraInfo() {
        Map<String, String> info = new HashMap<>();

        // Before onLoad has run, config is null and an empty map is returned.
        if (this.config != null ) {
            info.put("app_id", config.getString("app_id"));
            info.put("app_key", config.getString("app_key"));
            info.put("domain", config.getString("domain"));
        }

        return info;
    }
}
