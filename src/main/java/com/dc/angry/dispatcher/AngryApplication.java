/*
 * Boots the app's service system from the Android application lifecycle. attachBaseContext
 * prepares multidex, utilities, the exception rule and log capture before anything else runs.
 * onCreate then builds the service dispatcher, loads all modules, initializes the Android service,
 * starts services and finally dispatches the application-create event.
 */
package com.dc.angry.dispatcher;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.dispatcher.monitor.ExceptionRule;
import com.dc.angry.dispatcher.monitor.LogCapture;
import com.dc.angry.dispatcher.config.AppConfigManager;
import com.dc.angry.utils.common.Utils;
import com.dc.angry.utils.log.Agl;

public class AngryApplication extends Application{

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        setupEnvironment();
        DcEx.setRule(new ExceptionRule());
        Agl.setLogCapture(new LogCapture());
    }

    private void setupEnvironment() {
        MultiDex.install(this);
        Utils.init(this);
    }

    private void setupServices() {
        AppConfigManager configManager = new AppConfigManager(this);
        ServiceDispatcher serviceDispatcher = new ServiceDispatcher();
        // The dispatcher is handed to ServiceFinderProxy first because getAndroidService below
        // finds the Android service through that proxy.
        ServiceFinderProxy.setupServiceDispatcher(serviceDispatcher);
        serviceDispatcher.onLoad(configManager);

        IAndroidService androidService = getAndroidService();
        // The Android service receives the application between loading and starting, so its setup
        // precedes every onStart hook.
        androidService.initApplication(this);
        serviceDispatcher.onStart();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupServices();
        getAndroidService().getLifeCycle().dispatch(IAndroidLifeCycle.Type.OnApplicationCreate);
    }

    private IAndroidService getAndroidService() {
        return ServiceFinderProxy.findService(IAndroidService.class);
    }
}
