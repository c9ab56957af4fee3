// Stands in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core), which Maven
// Central does not serve as a jar: keeps every app event logged through any logger, in order, instead
// of sending it to Facebook. A purchase is the event fb_mobile_purchase with its amount as the value
// and the currency code as fb_currency.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppEventsLogger {

    /** One logged event: its name, its value to sum (or null) and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final Bundle params;

        LoggedEvent(String name, Double valueToSum, Bundle params) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.params = params;
        }
    }

    private static final List<LoggedEvent> events = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {
    }

    /** Marks the app active; the SDK logs its install and activation from here. */
    public static void activateApp(Application application) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency.getCurrencyCode());
        events.add(new LoggedEvent("fb_mobile_purchase", purchaseAmount.doubleValue(), params));
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new LoggedEvent(eventName, null, parameters == null ? new Bundle() : new Bundle(parameters)));
    }

    /** Every event logged so far, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
