/*
 * Registers AiHelperService with the service framework through IGenProvider. init wraps the
 * AiHelperService constructor in one InstanceProvider and returns three metadata entries, for
 * IFAQService, IStaffService and IPluginUniqueService. The entries differ only in service type and
 * extra, and all three share the singleton getter and the findings list. The findings inject
 * IAndroidService and IPackageInnerService by writing the service's fields. Loading reads
 * aihelper_config and calls onLoad, starting calls onStart, and unloading does nothing.
 */
package com.dc.angry.apihelper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$apihelper$AiHelperService implements IGenProvider {

	@Override
	public ServiceProviderMetadata[] init() {
		// Created once, outside the entries, so the serviceGetter of every entry points at this
		// same getSingleTon.
		InstanceProvider instanceProvider = new InstanceProvider<>(AiHelperService::new);
		List<ServiceFindingMetadata> findings = new ArrayList<>();
		// Each finding pairs a service type with an injector factory. Given the target object, the
		// factory returns an Action1 that stores the found service in that object's field.
		findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
				o -> androidServiceInjector(o)));
		findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "",
				o -> packageInnerServiceInjector(o)));
		return new ServiceProviderMetadata[] { new ServiceProviderMetadata() {
			{
				this.path = "";
				this.serviceType = IFAQService.class;
				this.extra = "";
				this.serviceGetter = instanceProvider::getSingleTon;
				this.initialType = InitialType.JUST;
				this.serviceFindings = findings;
				this.onLoadAction = (o, m) -> loadConfig(o, m);
				this.onStartAction = (o) -> start(o);
				this.onUnloadAction = (o) -> unload(o);
			}

			// The key matches the @ConfigName on onLoad. The object is cast, so a getter that
			// returned anything other than an AiHelperService would throw ClassCastException.
			private void loadConfig(Object o, IConfigManager m) {
				((AiHelperService) o).onLoad(m.read("aihelper_config", JSONObject.class));
			}

			private void start(Object o) {
				((AiHelperService) o).onStart();
			}

			// Nothing registered in onStart is removed here.
			private void unload(Object o) {

			}
		}, new ServiceProviderMetadata() {
			{
				this.path = "";
				this.serviceType = IStaffService.class;
				this.extra = "";
				this.serviceGetter = instanceProvider::getSingleTon;
				this.initialType = InitialType.JUST;
				this.serviceFindings = findings;
				this.onLoadAction = (o, m) -> loadConfig(o, m);
				this.onStartAction = (o) -> start(o);
				this.onUnloadAction = (o) -> unload(o);
			}

			private void loadConfig(Object o, IConfigManager m) {
				((AiHelperService) o).onLoad(m.read("aihelper_config", JSONObject.class));
			}

			private void start(Object o) {
				((AiHelperService) o).onStart();
			}

			private void unload(Object o) {

			}
		}, new ServiceProviderMetadata() {
			{
				this.path = "";
				this.serviceType = IPluginUniqueService.class;
				// Uses PLUGIN_TAG rather than a literal, which keeps it equal to the extra in the
				// @ServiceProvider annotation.
				this.extra = AiHelperService.PLUGIN_TAG;
				this.serviceGetter = instanceProvider::getSingleTon;
				this.initialType = InitialType.JUST;
				this.serviceFindings = findings;
				this.onLoadAction = (o, m) -> loadConfig(o, m);
				this.onStartAction = (o) -> start(o);
				this.onUnloadAction = (o) -> unload(o);
			}

			private void loadConfig(Object o, IConfigManager m) {
				((AiHelperService) o).onLoad(m.read("aihelper_config", JSONObject.class));
			}

			private void start(Object o) {
				((AiHelperService) o).onStart();
			}

			private void unload(Object o) {

			}
		} };
	}

	private static void setAndroidService(Object o, IAndroidService service) {
		((AiHelperService) o).androidService = service;
	}

	/**
	 * Returns a raw Action1. The cast inside it throws ClassCastException if the delivered service
	 * is not an IAndroidService.
	 */
	private static Action1 androidServiceInjector(Object o) {
		return service -> setAndroidService(o, (IAndroidService) service);
	}

	private static Action1 packageInnerServiceInjector(Object o) {
		return service -> setPackageInnerService(o, (IPackageInnerService) service);
	}

	private static void setPackageInnerService(Object o, IPackageInnerService service) {
		((AiHelperService) o).packageInnerService = service;
	}

}
