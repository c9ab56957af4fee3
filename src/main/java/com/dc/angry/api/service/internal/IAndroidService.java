package com.dc.angry.api.service.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;

/**
 * Access to the host's Android objects (application, current activity) and its lifecycle events.
 */
public interface IAndroidService {

    Context getContext();

    Activity getActivity();

    Application getApplication();

    IAndroidLifeCycle getLifeCycle();

    void initActivity(Activity activity);

    void initApplication(Application application);

    String getPackageName();

    boolean isAppInBackgroundNow();
}
