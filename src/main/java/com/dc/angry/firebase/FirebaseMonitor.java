/*
 * Forwards monitoring calls to Firebase Analytics. doMonitor picks a handler by the type string,
 * each handler copies chosen keys from the appends JSON into a Bundle, and the Bundle is logged
 * under a Firebase event. The analytics instance is created only when the OnCreate lifecycle
 * callback fires, and onStart registers that callback; until then events are built and then
 * dropped.
 */
package com.dc.angry.firebase;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

@ServiceProvider(extra = "firebase", value = IMonitorService.class)
public class FirebaseMonitor implements IMonitorService {
    /**
     * Null until the OnCreate callback runs; every track method checks it, so events arriving
     * earlier are discarded rather than failing.
     */
    private FirebaseAnalytics analytics;
    @FindService
    IAndroidService mAndroidService;

    /**
     * Needs mAndroidService injected first; it only registers the callback, so the Firebase
     * instance appears when OnCreate is dispatched, not on this call.
     */
    void onStart(){
        mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, e -> analytics = FirebaseAnalytics.getInstance(mAndroidService.getContext()));
    }

    @Override
    public void doMonitor(String type, String event, JSONObject appends) {
        if ("pay".equals(type)) {
            trackPayEvent(appends);
        } else if ("login".equals(type)) {
            trackLoginEvent(appends);
        } else if("level".equals(type)){
            trackLevelEvent(appends);
        } else {
            // For any other type, the type string, not the event argument, becomes the Firebase
            // event name.
            trackOtherEvent(type, appends);
        }
    }

    private void trackPayEvent(JSONObject appends) {
        Bundle bundle = new Bundle();
        // Revenue is read with getFloatValue and stored under the key value; a missing key still
        // logs the purchase, just without it.
        if (appends != null && appends.containsKey("revenue"))
            bundle.putFloat("value", appends.getFloatValue("revenue"));
        if (appends != null && appends.containsKey("currency"))
            bundle.putString("currency", appends.getString("currency"));
        if(analytics != null)
            analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
    }

    private void trackLevelEvent(JSONObject appends) {
        Bundle bundle = new Bundle();
        // The incoming key level_value is stored in the Bundle as level.
        if (appends != null && appends.containsKey("level_value"))
            bundle.putString("level", appends.getString("level_value"));
        if(analytics != null)
            analytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    private void trackLoginEvent(JSONObject appends){
        Bundle bundle = new Bundle();
        if (appends != null && appends.containsKey("uid"))
            bundle.putString("uid", appends.getString("uid"));
        if(analytics != null)
            analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    private void trackOtherEvent(String event, JSONObject appends) {
        Bundle bundle = new Bundle();
        if(appends != null){
            // Every key is copied with getString, so non-string values reach the Bundle as text.
            for (String key : appends.keySet()) {
                bundle.putString(key, appends.getString(key));
            }
        }
        if(analytics != null)
            analytics.logEvent(event, bundle);
    }
}
