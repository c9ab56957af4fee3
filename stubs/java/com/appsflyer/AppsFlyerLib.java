// Stands in for the AppsFlyer SDK (com.appsflyer:af-android-sdk), which Maven Central does not
// serve: one instance per process that takes its dev key, and once started keeps every in-app event
// it is given, in order, instead of sending it to AppsFlyer. Events logged before start are dropped,
// as the SDK does not report them either.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppsFlyerLib {

    /** One logged in-app event: its name and a copy of its values. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<LoggedEvent> events = new CopyOnWriteArrayList<>();
    private volatile String devKey;
    private volatile boolean started;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context) {
        started = devKey != null;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (started) {
            events.add(new LoggedEvent(eventName, eventValues == null ? new HashMap<>() : new HashMap<>(eventValues)));
        }
    }

    /** The dev key of the last init. */
    public String getDevKey() {
        return devKey;
    }

    /** Every event logged since start, oldest first. */
    public List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
