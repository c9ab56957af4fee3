package com.dc.angry.api.interfaces;

import com.dc.angry.base.arch.action.Action1;

/**
 * Lifecycle events of the host application and activity. Listeners register per event type and
 * receive the arguments given to dispatch (for OnActivityResult: requestCode, resultCode, Intent).
 */
public interface IAndroidLifeCycle {

    enum Type {
        OnApplicationCreate,
        OnCreate,
        OnStart,
        OnStop,
        OnDestroy,
        OnActivityResult
    }

    void register(Type type, Action1<Object[]> block);

    void unregister(Type type, Action1<Object[]> block);

    void dispatch(Type type, Object... objects);
}
