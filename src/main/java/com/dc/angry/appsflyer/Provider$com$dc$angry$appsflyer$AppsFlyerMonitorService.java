/*
 * Registers AppsFlyerMonitor with the service framework as IMonitorService and as
 * IPluginUniqueService, both under extra appsflyer. One InstanceProvider supplies the singleton
 * getter for both entries, and a single finding injects IAndroidService into the monitor's
 * mAndroidService field. Each entry loads appsflyer_config as a JSONObject into onLoad, calls
 * onStart when started, and does nothing on unload.
 */
package com.dc.angry.appsflyer;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$appsflyer$AppsFlyerMonitorService implements IGenProvider {

	@Override
	public ServiceProviderMetadata[] init() {
		// Built around the AppsFlyerMonitor constructor and shared by both entries, so both use
		// the same getSingleTon.
		InstanceProvider instanceProvider = new InstanceProvider<>(AppsFlyerMonitor::new);
		List<ServiceFindingMetadata> findings = new ArrayList<>();
		findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
				o -> androidServiceInjector(o)));
		return new ServiceProviderMetadata[] { new ServiceProviderMetadata() {
			{
				this.path = "";
				this.serviceType = IMonitorService.class;
				// This extra is a literal here and again in the second entry, so the two must be
				// changed together.
				this.extra = "appsflyer";
				this.serviceGetter = instanceProvider::getSingleTon;
				this.initialType = InitialType.JUST;
				this.serviceFindings = findings;
				this.onLoadAction = (o, m) -> loadConfig(o, m);
				this.onStartAction = (o) -> startMonitor(o);
				this.onUnloadAction = (o) -> unload(o);
			}

			// Reads the appsflyer_config key and casts the object, so a getter that returned
			// another type would throw ClassCastException.
			private void loadConfig(Object o, IConfigManager m) {
				((AppsFlyerMonitor) o).onLoad(m.read("appsflyer_config", JSONObject.class));
			}

			private void startMonitor(Object o) {
				((AppsFlyerMonitor) o).onStart();
			}

			private void unload(Object o) {

			}
		}, new ServiceProviderMetadata() {
			{
				this.path = "";
				this.serviceType = IPluginUniqueService.class;
				this.extra = "appsflyer";
				this.serviceGetter = instanceProvider::getSingleTon;
				this.initialType = InitialType.JUST;
				this.serviceFindings = findings;
				this.onLoadAction = (o, m) -> loadConfig(o, m);
				this.onStartAction = (o) -> startMonitor(o);
				this.onUnloadAction = (o) -> unload(o);
			}

			private void loadConfig(Object o, IConfigManager m) {
				((AppsFlyerMonitor) o).onLoad(m.read("appsflyer_config", JSONObject.class));
			}

			private void startMonitor(Object o) {
				((AppsFlyerMonitor) o).onStart();
			}

			private void unload(Object o) {

			}
		} };
	}

	/**
	 * The returned raw Action1 casts the delivered service and throws ClassCastException for
	 * anything that is not an IAndroidService.
	 */
	private static Action1 androidServiceInjector(Object o) {
		return service -> setAndroidService(o, (IAndroidService) service);
	}

	private static void setAndroidService(Object o, IAndroidService service) {
		((AppsFlyerMonitor) o).mAndroidService = service;
	}

}
