// Stands in for the AppsFlyer SDK's in-app event parameter names (com.appsflyer:af-android-sdk).
package com.appsflyer;

public final class AFInAppEventParameterName {
    public static final String REVENUE = "af_revenue";
    public static final String CURRENCY = "af_currency";
    public static final String LEVEL = "af_level";
    public static final String CUSTOMER_USER_ID = "af_customer_user_id";

    private AFInAppEventParameterName() {
    }
}
