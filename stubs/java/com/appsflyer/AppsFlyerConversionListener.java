// Stands in for the AppsFlyer SDK's conversion listener (com.appsflyer:af-android-sdk), which Maven
// Central does not serve. The stand-in reports no conversions, so the listener has no members here.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
