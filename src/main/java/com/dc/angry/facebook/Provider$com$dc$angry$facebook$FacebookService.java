/*
 * Describes the Facebook service to the service framework as five metadata entries, one per
 * interface, all with the extra "facebook" and all backed by one FacebookServiceImpl returned
 * through getSingleTon. Each entry carries the same list of four service lookups. The binder of
 * each lookup writes the found service into the matching field of the instance. The entries also
 * share load, start and unload hooks: load reads the "facebook_config" entry and passes it to
 * onLoad, start calls onStart, and unload does nothing.
 */
package com.dc.angry.facebook;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$facebook$FacebookService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // One provider is captured by all five entries, so every interface resolves to the same
        // object through getSingleTon.
        final InstanceProvider instanceProvider = new InstanceProvider<>(() -> new FacebookServiceImpl());
        final List<ServiceFindingMetadata> finders = new ArrayList<>();
        // Each lookup pairs a service type with a binder factory that takes the consumer instance
        // and returns an Action1 that stores the found service.
        finders.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", o -> packageInnerBinder(o)));
        finders.add(ServiceFindingMetadata.create("", IAndroidService.class, "", o -> androidBinder(o)));
        // Only this lookup passes a non-empty first argument, "helper/login"; the other three
        // leave both strings empty.
        finders.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "", o -> loginHelperBinder(o)));
        finders.add(ServiceFindingMetadata.create("", INotifyService.class, "", o -> notifyBinder(o)));
        // The five entries differ only in serviceType, listed in the same order as the
        // ServiceProviders annotation on the implementation.
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = com.dc.angry.api.service.internal.ISocialService.class;
                        extra =  "facebook";
                        // Because this is a method reference to getSingleTon, each entry resolves
                        // to the shared instance rather than building its own.
                        serviceGetter = instanceProvider::getSingleTon;
                        initialType = InitialType.JUST;
                        // Every entry holds the same finders list object, not a copy.
                        serviceFindings = finders;
                        // The hooks delegate to static helpers that cast the object to
                        // FacebookServiceImpl, so they only accept that instance.
                        onLoadAction = (o, manager) -> onLoadConfig(o, manager);
                        onStartAction = o -> onStartService(o);
                        onUnloadAction = o -> onUnloadService(o);
                    }

                    // The config key here matches the ConfigName on onLoad; a missing entry
                    // reaches onLoad as whatever read returns.
                    private static void onLoadConfig(Object o, IConfigManager configManager) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onLoad(configManager.read("facebook_config", JSONObject.class));
                    }

                    private static void onStartService(Object o) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onStart();
                    }

                    // Nothing is undone on unload; the lifecycle hooks added in onStart are left
                    // registered.
                    private static void onUnloadService(Object o) {
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        // Same lookups and hooks as the first entry, published under
                        // IShareService.
                        serviceType = com.dc.angry.api.service.external.IShareService.class;
                        extra =  "facebook";
                        serviceGetter = instanceProvider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = finders;
                        onLoadAction = (o, manager) -> onLoadConfig(o, manager);
                        onStartAction = o -> onStartService(o);
                        onUnloadAction = o -> onUnloadService(o);
                    }

                    private static void onLoadConfig(Object o, IConfigManager configManager) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onLoad(configManager.read("facebook_config", JSONObject.class));
                    }

                    private static void onStartService(Object o) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onStart();
                    }

                    private static void onUnloadService(Object o) {
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        // Same lookups and hooks, published under ILoginService.
                        serviceType = com.dc.angry.api.service.external.ILoginService.class;
                        extra =  "facebook";
                        serviceGetter = instanceProvider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = finders;
                        onLoadAction = (o, manager) -> onLoadConfig(o, manager);
                        onStartAction = o -> onStartService(o);
                        onUnloadAction = o -> onUnloadService(o);
                    }

                    private static void onLoadConfig(Object o, IConfigManager configManager) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onLoad(configManager.read("facebook_config", JSONObject.class));
                    }

                    private static void onStartService(Object o) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onStart();
                    }

                    private static void onUnloadService(Object o) {
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        // Same lookups and hooks, published under IMonitorService.
                        serviceType = com.dc.angry.api.service.external.IMonitorService.class;
                        extra =  "facebook";
                        serviceGetter = instanceProvider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = finders;
                        onLoadAction = (o, manager) -> onLoadConfig(o, manager);
                        onStartAction = o -> onStartService(o);
                        onUnloadAction = o -> onUnloadService(o);
                    }

                    private static void onLoadConfig(Object o, IConfigManager configManager) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onLoad(configManager.read("facebook_config", JSONObject.class));
                    }

                    private static void onStartService(Object o) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onStart();
                    }

                    private static void onUnloadService(Object o) {
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        // Same lookups and hooks, published under IPluginUniqueService.
                        serviceType = com.dc.angry.api.service.external.IPluginUniqueService.class;
                        extra =  "facebook";
                        serviceGetter = instanceProvider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = finders;
                        onLoadAction = (o, manager) -> onLoadConfig(o, manager);
                        onStartAction = o -> onStartService(o);
                        onUnloadAction = o -> onUnloadService(o);
                    }

                    private static void onLoadConfig(Object o, IConfigManager configManager) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onLoad(configManager.read("facebook_config", JSONObject.class));
                    }

                    private static void onStartService(Object o) {
                        FacebookServiceImpl instance = (FacebookServiceImpl) o;
                        instance.onStart();
                    }

                    private static void onUnloadService(Object o) {
                    }
                },
        };
    }

    /**
     * Writes the package-private field directly, which is possible because this class shares the
     * implementation's package.
     */
    private static void bindPackageInnerService(Object o, IPackageInnerService service) {
        FacebookServiceImpl consumer = (FacebookServiceImpl) o;
        consumer.packageInnerService = service;
    }

    /**
     * The returned raw Action1 closes over the consumer and casts the found service only when it
     * is called.
     */
    private static Action1 packageInnerBinder(Object o) {
        return service -> bindPackageInnerService(o, (IPackageInnerService) service);
    }

    private static void bindAndroidService(Object o, IAndroidService service) {
        FacebookServiceImpl consumer = (FacebookServiceImpl) o;
        consumer.androidService = service;
    }

    private static Action1 androidBinder(Object o) {
        return service -> bindAndroidService(o, (IAndroidService) service);
    }

    private static void bindLoginHelper(Object o, ILoginHelper service) {
        FacebookServiceImpl consumer = (FacebookServiceImpl) o;
        consumer.loginHelper = service;
    }

    private static Action1 loginHelperBinder(Object o) {
        return service -> bindLoginHelper(o, (ILoginHelper) service);
    }

    /**
     * Same pattern as the other binders, for the notify service field.
     */
    private static Action1 notifyBinder(Object o) {
        return service -> bindNotifyService(o, (INotifyService) service);
    }

    private static void bindNotifyService(Object o, INotifyService service) {
        FacebookServiceImpl consumer = (FacebookServiceImpl) o;
        consumer.notifyService = service;
    }
}
