// Stands in for the AIHelp customer-service SDK (ELvaChatServiceSdk, AIHelp's "Elva" chat), which
// Maven Central does not serve: keeps the credentials it was initialised with, the display name and
// language it was given, and the last window it was asked to show, instead of opening AIHelp's
// screens.
package com.ljoy.chatbot.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ELvaChatServiceSdk {

    /** One window shown: "elva" (the FAQ robot) or "conversation" (the staff chat), and its values. */
    public static final class Shown {
        public final String window;
        /** showElva: name, uid, serverId, showConversationFlag; showConversation: uid, serverId. */
        public final List<String> args;
        public final Map<String, Object> config;
        public final String name;
        public final String language;

        Shown(String window, List<String> args, Map<String, Object> config, String name, String language) {
            this.window = window;
            this.args = args;
            this.config = config;
            this.name = name;
            this.language = language;
        }
    }

    private static volatile Activity activity;
    private static volatile String appKey;
    private static volatile String domain;
    private static volatile String appId;
    private static volatile String name;
    private static volatile String language;
    private static volatile Shown lastShown;

    private ELvaChatServiceSdk() {
    }

    public static void init(Activity activity, String appKey, String domain, String appId) {
        ELvaChatServiceSdk.activity = activity;
        ELvaChatServiceSdk.appKey = appKey;
        ELvaChatServiceSdk.domain = domain;
        ELvaChatServiceSdk.appId = appId;
    }

    public static void setName(String gameName) {
        name = gameName;
    }

    public static void setSDKLanguage(String sdkLanguage) {
        language = sdkLanguage;
    }

    public static void showElva(String playerName, String playerUid, String serverId,
                                String showConversationFlag, HashMap<String, Object> config) {
        lastShown = new Shown("elva", Arrays.asList(playerName, playerUid, serverId, showConversationFlag),
                Collections.unmodifiableMap(new HashMap<>(config)), name, language);
    }

    public static void showConversation(String playerUid, String serverId, HashMap<String, Object> config) {
        lastShown = new Shown("conversation", Arrays.asList(playerUid, serverId),
                Collections.unmodifiableMap(new HashMap<>(config)), name, language);
    }

    /** The activity and credentials of the last init as {appKey, domain, appId}, or null before. */
    public static List<String> getInitArgs() {
        return activity == null ? null : Arrays.asList(appKey, domain, appId);
    }

    public static Activity getActivity() {
        return activity;
    }

    /** The last window shown, or null. */
    public static Shown getLastShown() {
        return lastShown;
    }
}
