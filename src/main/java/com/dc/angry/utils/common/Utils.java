package com.dc.angry.utils.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Keeps the application for the other utils. AngryApplication calls init from attachBaseContext,
 * so getApp() works from then on.
 */
public final class Utils {
    private static Application sApp;

    private Utils() {
    }

    public static void init(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }

    /**
     * True when the host app is built debuggable (android:debuggable in its manifest).
     */
    public static boolean isDebugMode() {
        return (getApp().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
