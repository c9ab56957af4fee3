// Stands in for the AppsFlyer SDK's in-app event names (com.appsflyer:af-android-sdk).
package com.appsflyer;

public final class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
    public static final String LEVEL_ACHIEVED = "af_level_achieved";
    public static final String LOGIN = "af_login";

    private AFInAppEventType() {
    }
}
