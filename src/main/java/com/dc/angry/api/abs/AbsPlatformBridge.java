package com.dc.angry.api.abs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ICrossService;

/**
 * The game's side of the SDK: the game's activity calls init from its onCreate (and forwards
 * onActivityResult); an engine bridge subclass names the engine platform.
 */
public abstract class AbsPlatformBridge {

    /**
     * Gives the activity to IAndroidService and dispatches OnCreate; OnStart, OnStop and OnDestroy
     * of this activity follow from the application's lifecycle callbacks.
     */
    public void init(Activity activity) {
        IAndroidService androidService = getAndroidService();
        androidService.initActivity(activity);
        IAndroidLifeCycle lifeCycle = androidService.getLifeCycle();
        activity.getApplication().registerActivityLifecycleCallbacks(new LifeCycleForwarder(activity, lifeCycle));
        lifeCycle.dispatch(IAndroidLifeCycle.Type.OnCreate);
    }

    /**
     * Called by the game's activity from its onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getAndroidService().getLifeCycle().dispatch(IAndroidLifeCycle.Type.OnActivityResult, requestCode, resultCode, data);
    }

    /**
     * The engine that receives calls on engine objects.
     */
    protected void setEnginePlatform(IEnginePlatform platform) {
        ServiceFinderProxy.findService(ICrossService.class).setEngine(platform);
    }

    private static IAndroidService getAndroidService() {
        return ServiceFinderProxy.findService(IAndroidService.class);
    }

    /**
     * Forwards start, stop and destroy of one activity; it removes itself after destroy.
     */
    private static class LifeCycleForwarder implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final IAndroidLifeCycle lifeCycle;

        LifeCycleForwarder(Activity activity, IAndroidLifeCycle lifeCycle) {
            this.activity = activity;
            this.lifeCycle = lifeCycle;
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
            if (a == activity) {
                lifeCycle.dispatch(IAndroidLifeCycle.Type.OnStart);
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a == activity) {
                lifeCycle.dispatch(IAndroidLifeCycle.Type.OnStop);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                lifeCycle.dispatch(IAndroidLifeCycle.Type.OnDestroy);
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }
    }
}
