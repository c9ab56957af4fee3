/*
 * Payment service that maps client products to configured native products, creates orders through
 * the pay helper and then confirms each order over the gateway. onLoad keeps the product_map
 * config and onStart loads it into the product manager, so price lookup and product conversion
 * depend on both having run first; before that the table is empty.
 */
package com.dc.angry.dcpay;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.aop.ano.MonitorField;
import com.dc.angry.api.interfaces.IProductManager;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.ConvertUtils;
import com.dc.angry.utils.log.Agl;

import java.util.List;

@ServiceProvider(value = IPayService.class, extra = "dc")
class DcPayService implements IPayService {

    @FindService
    IPayHelper payHelper;

    @FindService
    IGatewayService gatewayService;

    /**
     * Holds the product table for this service; its content comes only from the config passed in
     * onStart.
     */
    IProductManager productManager = new NativeProductManager();

    @MonitorField
    private JSONObject productMap;

    void onLoad(@ConfigName("plugin_pay_dc") JSONObject config) {
        productMap = config.getJSONObject("product_map");
    }

    void onStart() {
        productManager.updateNativeProductFromConfig(productMap);
    }

    /**
     * Both order checks return fixed values at once without any request: false here and "-1" from
     * consumeOrder.
     */
    @Override
    public ITask<Boolean> checkUnconsumedOrder(String s) {

        return Tasker.just(false).toTask();
    }

    @Override
    public ITask<String> consumeOrder(String s) {

        return Tasker.just("-1").toTask();
    }

    @Override
    public ITask<String> pay(ClientProduct product, Role role, JSONObject object) {
        // The product is converted first, which throws for an id not in the config. The order id
        // returned by the helper is then posted to the gateway, and the result is the order_id in
        // the response data, or "err:" followed by the response info when the gateway reports
        // failure.
        return Tasker.from(payHelper.createOrder(productManager.convertAsNativeProduct(product), role, object, "5"))
                .map(orderId -> {
                    Agl.w("====================orderId===========" + orderId);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("order_id", orderId);
                    IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
                    request.servicePath = "thirdpartcenter";
                    request.httpPath = "sync/SyncTest";
                    request.setBody(jsonObject.toJSONString());
                    return request;
                }).taskMap(request -> gatewayService.distribute(request))
                .map(result -> {
                    if (result.isSuccess()) {
                        return ConvertUtils.notNull(result.getData().getString("order_id"));
                    } else {
                        return "err:" + result.getInfo();
                    }
                }).toTask();
    }

    @Override
    public List<ProductLocalizePrice> getProductLocalizePrice(List<String> productIds) {
        return productManager.getProductLocalizePrice(productIds);
    }

}
