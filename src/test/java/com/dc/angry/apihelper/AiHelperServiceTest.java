/*
 * Checks that the aihelper plugin, reached through the service finder, passes the activity and
 * configured keys to ELvaChatServiceSdk and maps FAQ and staff requests onto its windows. The
 * single test first binds an activity and dispatches OnCreate, after which the chat SDK is
 * expected to hold the activity and init arguments. After each show call it reads
 * ELvaChatServiceSdk.getLastShown to compare the window, arguments, custom metadata, title and
 * language.
 */
package com.dc.angry.apihelper;

import android.app.Activity;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AiHelperServiceTest {

    @Test
    public void chatSdkShowsFaqAndStaffWindowForThePlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAndroidService android = ServiceFinderProxy.findService(IAndroidService.class);
        android.initActivity(activity);
        android.getLifeCycle().dispatch(IAndroidLifeCycle.Type.OnCreate);
        assertSame(activity, ELvaChatServiceSdk.getActivity());
        // Init arguments are expected in the order app key, domain, app id, which differs from how
        // getPluginExtraInfo lists the same values below.
        assertEquals(Arrays.asList("test_g1_aihelp_app_key", "test-g1.aihelp.net", "test_g1_aihelp_app_id"),
                ELvaChatServiceSdk.getInitArgs());

        IFAQService.FAQInfo faq = new IFAQService.FAQInfo();
        faq.roleName = "Hero";
        faq.uid = "u1";
        faq.serverId = "s1";
        faq.staffFlag = "1";
        faq.roleId = "r1";
        faq.vip = "3";
        faq.title = "Help";
        faq.language = "zh-tw";
        ServiceFinderProxy.findService(IFAQService.class).showFAQ(faq);
        ELvaChatServiceSdk.Shown shown = ELvaChatServiceSdk.getLastShown();
        assertEquals("elva", shown.window);
        // Only roleName, uid, serverId and staffFlag become window arguments; roleId and vip go
        // into the elva-tags list instead, with vip prefixed as viplv:.
        assertEquals(Arrays.asList("Hero", "u1", "s1", "1"), shown.args);
        Map<String, Object> tags = new HashMap<>();
        tags.put("elva-tags", Arrays.asList("r1", "viplv:3"));
        assertEquals(Collections.singletonMap("elva-custom-metadata", tags), shown.config);
        assertEquals("Help", shown.name);
        // The language zh-tw is expected to reach the chat SDK as zh_TW, while en in the staff
        // case passes unchanged.
        assertEquals("zh_TW", shown.language);

        IStaffService.StaffInfo staff = new IStaffService.StaffInfo();
        staff.uid = "u2";
        staff.serverId = "s2";
        staff.roleId = "r2";
        staff.vip = "0";
        staff.title = "Support";
        staff.language = "en";
        ServiceFinderProxy.findService(IStaffService.class).showStaffWindow(staff);
        shown = ELvaChatServiceSdk.getLastShown();
        assertEquals("conversation", shown.window);
        // The staff window takes only uid and serverId; the tags map is reused with r2 and
        // viplv:0, so the expected metadata has the same shape as for the FAQ.
        assertEquals(Arrays.asList("u2", "s2"), shown.args);
        tags.put("elva-tags", Arrays.asList("r2", "viplv:0"));
        assertEquals(Collections.singletonMap("elva-custom-metadata", tags), shown.config);
        assertEquals("Support", shown.name);
        assertEquals("en", shown.language);

        Map<String, String> info = ServiceFinderProxy.findService(IPluginUniqueService.class, "aihelper").getPluginExtraInfo();
        assertEquals("test_g1_aihelp_app_id", info.get("app_id"));
        assertEquals("test_g1_aihelp_app_key", info.get("app_key"));
        assertEquals("test-g1.aihelp.net", info.get("domain"));
    }
}
