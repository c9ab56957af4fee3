/*
 * Registers DcPayService as the IPayService provider tagged dc and wires its lifecycle and
 * dependencies for the service framework. init builds one metadata record. Its getter hands out
 * the instance held by an InstanceProvider built on the constructor, its load action reads the
 * plugin_pay_dc config and calls onLoad, its start action calls onStart and its unload action does
 * nothing. Two findings ask for IPayHelper at helper/pay and for IGatewayService, and each carries
 * a callback that stores the found service in the matching field of the instance.
 */
package com.dc.angry.dcpay;

import java.util.ArrayList;

public class Provider$com$dc$angry$dcpay$DcPayService implements com.dc.angry.base.apt.api.IGenProvider {
    @java.lang.Override()
    public com.dc.angry.base.apt.meta.ServiceProviderMetadata[] init() {
        final com.dc.angry.base.global.InstanceProvider<com.dc.angry.dcpay.DcPayService> instanceProvider = new com.dc.angry.base.global.InstanceProvider<com.dc.angry.dcpay.DcPayService>(com.dc.angry.dcpay.DcPayService::new);
        final java.util.List<com.dc.angry.base.apt.meta.ServiceFindingMetadata> findings = new ArrayList<>();
        final java.util.ArrayList<com.dc.angry.base.apt.meta.ServiceProviderMetadata> $result = new ArrayList<>();
        final com.dc.angry.base.apt.meta.ServiceProviderMetadata metadata$0 = new com.dc.angry.base.apt.meta.ServiceProviderMetadata() {
            {
                this.path = "";
                this.serviceType = com.dc.angry.api.service.external.IPayService.class;
                this.extra = "dc";
                this.serviceGetter = instanceProvider::getSingleTon;
                this.initialType = com.dc.angry.base.global.InitialType.JUST;
                // The findings list is handed over before it is filled; the two entries added
                // below still show through it because the same list object is shared.
                this.serviceFindings = findings;
                this.onLoadAction = (instance, manager) -> loadConfig(instance, manager);
                this.onStartAction = instance -> startService(instance);
                this.onUnloadAction = instance -> stopService(instance);
            }
            private static void loadConfig(java.lang.Object t, com.dc.angry.base.config.IConfigManager manager) {
                // Uses the same config name as the ConfigName annotation on DcPayService.onLoad;
                // the cast expects the instance produced by this record's getter.
                com.alibaba.fastjson.JSONObject config = manager.read("plugin_pay_dc", com.alibaba.fastjson.JSONObject.class);
                com.dc.angry.dcpay.DcPayService service = (com.dc.angry.dcpay.DcPayService)t;
                service.onLoad(config);
            }
            private static void startService(java.lang.Object t) {
                com.dc.angry.dcpay.DcPayService service = (com.dc.angry.dcpay.DcPayService)t;
                service.onStart();
            }
            private static void stopService(java.lang.Object t) {
            }
        };
        findings.add(com.dc.angry.base.apt.meta.ServiceFindingMetadata.create("helper/pay", com.dc.angry.api.service.helper.IPayHelper.class, "", o -> payHelperAction(o)));
        findings.add(com.dc.angry.base.apt.meta.ServiceFindingMetadata.create("", com.dc.angry.api.service.external.IGatewayService.class, "", o -> gatewayServiceAction(o)));
        $result.add(metadata$0);
        return $result.toArray(new com.dc.angry.base.apt.meta.ServiceProviderMetadata[0]);
    }

    private static void setPayHelper(java.lang.Object instance, com.dc.angry.api.service.helper.IPayHelper helper) {
        com.dc.angry.dcpay.DcPayService service = (com.dc.angry.dcpay.DcPayService)instance;
        // Assigns the field directly, which works because the field is not private and this class
        // shares its package.
        service.payHelper = helper;
    }

    /**
     * Binds the instance into a one-argument callback that is later called with the found helper.
     */
    private static com.dc.angry.base.arch.action.Action1<com.dc.angry.api.service.helper.IPayHelper> payHelperAction(java.lang.Object instance) {
        return helper -> setPayHelper(instance, helper);
    }

    private static void setGatewayService(java.lang.Object instance, com.dc.angry.api.service.external.IGatewayService gatewayService) {
        com.dc.angry.dcpay.DcPayService service = (com.dc.angry.dcpay.DcPayService)instance;
        service.gatewayService = gatewayService;
    }

    private static com.dc.angry.base.arch.action.Action1<com.dc.angry.api.service.external.IGatewayService> gatewayServiceAction(java.lang.Object instance) {
        return gatewayService -> setGatewayService(instance, gatewayService);
    }
}
