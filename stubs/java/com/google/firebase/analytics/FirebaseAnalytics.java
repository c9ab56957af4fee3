// Stands in for Firebase Analytics (com.google.firebase:firebase-analytics), which Maven Central does
// not serve: one instance per process that keeps every event it is given, in order, instead of
// sending it to Google.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {

    /** The names of Firebase's suggested events. */
    public static final class Event {
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String LEVEL_UP = "level_up";
        public static final String LOGIN = "login";

        private Event() {
        }
    }

    /** One logged event: its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new CopyOnWriteArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** Every event logged so far, oldest first. */
    public List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
