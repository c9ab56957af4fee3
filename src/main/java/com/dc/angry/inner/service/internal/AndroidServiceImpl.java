/*
 * Holds the Activity and Application passed to initActivity and initApplication and exposes them,
 * the application context and the package name. It also keeps a per-type lifecycle callback
 * registry. onStart, run by the generated provider's start hook, registers two callbacks on that
 * registry that set the background flag read by isAppInBackgroundNow. That flag therefore changes
 * only when something dispatches OnStart or OnStop.
 */
package com.dc.angry.inner.service.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.log.Agl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

@ServiceProvider(IAndroidService.class)
class AndroidServiceImpl implements IAndroidService {

    /**
     * Starts false and is written only by the two callbacks registered in onStart.
     */
    private boolean inBackground;

    private IAndroidLifeCycle lifeCycle = new LifeCycleRegistry();
    private Activity activity;
    private Application application;

    /**
     * Maps each lifecycle type to its callbacks in registration order. A block registered twice
     * runs twice per dispatch, and unregister removes only its first matching occurrence.
     */
    private static class LifeCycleRegistry extends HashMap<IAndroidLifeCycle.Type, List<Action1<Object []>>> implements IAndroidLifeCycle {

        @Override
        public void register(Type type, Action1<Object[]> block) {
            List<Action1<Object[]>> blocks;
            if (containsKey(type)) {
                blocks = get(type);
            }
            else {
                blocks = new ArrayList<>();
                put(type, blocks);
            }
            // The list fetched or just created always exists here, so requireNonNull never fails
            // on this path.
            Objects.requireNonNull(blocks).add(block);
        }

        @Override
        public void unregister(Type type, Action1<Object[]> block) {
            if (containsKey(type)) {
                Objects.requireNonNull(get(type)).remove(block);
            }
        }

        /**
         * A type with no registered callbacks is a no-op. A callback that throws has its stack
         * trace printed and a debug line logged, and the loop continues, so the remaining
         * callbacks for that type still run.
         */
        @Override
        public void dispatch(Type type, Object... objects) {
            if (containsKey(type)) {
                for (Action1<Object[]> action : Objects.requireNonNull(get(type))) {
                    try {
                        action.call(objects);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Agl.d("lifeCycle " + "dispatch " + type + " error");
                    }
                }
            }
        }
    }

    void onStart() {
        getLifeCycle().register(IAndroidLifeCycle.Type.OnStart, objects -> inBackground = false);
        // On stop the flag becomes true only if AppUtils no longer reports the app as foreground.
        getLifeCycle().register(IAndroidLifeCycle.Type.OnStop, objects -> inBackground = !AppUtils.isAppForeground());
    }

    @Override
    public Context getContext() {
        // initApplication must have been called first, since application starts null.
        return application.getApplicationContext();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public IAndroidLifeCycle getLifeCycle() {
        return lifeCycle;
    }

    @Override
    public void initActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void initApplication(Application application) {
        this.application = application;
    }

    @Override
    public String getPackageName() {
        // Returns an empty string rather than null until initActivity has supplied an activity.
        return activity == null ? "" : activity.getPackageName();
    }

    @Override
    public boolean isAppInBackgroundNow() {
        return inBackground;
    }
}
