package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.aop.ano.Aop;
import com.dc.angry.base.task.ITask;

import java.util.List;

/**
 * One way to pay (the provider's extra, e.g. "dc").
 */
public interface IPayService {

    /**
     * Pays for the product; gives the order id. Only one pay runs at a time: a call made before
     * the last one's task settles fails with 951.
     */
    @Aop(useString = "com.dc.angry.inner.aop.handler.SyncMethodHandler")
    ITask<String> pay(ClientProduct product, Role role, JSONObject extra);

    ITask<Boolean> checkUnconsumedOrder(String data);

    ITask<String> consumeOrder(String data);

    /**
     * Prices of the known products among productIds, in their order.
     */
    List<ProductLocalizePrice> getProductLocalizePrice(List<String> productIds);

    /**
     * A product as the game's pay panel names it.
     */
    class ClientProduct {
        public String productId;
    }

    /**
     * The paying player's role.
     */
    class Role {
        public String roleId;
        public String roleName;
        public String serverId;
    }

    /**
     * A product as the SDK knows it: the config's pay id, amount and currency, and the remote
     * ones.
     */
    class NativeProductInfo {
        public String productId;
        public String productName;
        public String configPayId;
        public String configAmount;
        public String configCurrency;
        public String remoteAmount;
        public String remoteCurrency;
    }

    class ProductLocalizePrice {
        public String productId;
        public String amount;
        public String currency;
    }

    class PayEx extends ServiceEx {
        public PayEx(PayExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), factory.code, pluginCode, info, cause);
        }
    }

    /**
     * PAY_*_PCENTER_ERROR carry the pay center's code and info.
     */
    enum PayExFactory implements ServiceExFactory<PayEx> {
        PAY_PARAM_ERROR(103001),
        PAY_CREATE_GATEWAY_DISCONNECT(103101),
        PAY_CREATE_GATEWAY_IP_BANNED(103102),
        PAY_CREATE_GATEWAY_ERROR(103103),
        PAY_CREATE_TOKEN_ERROR(103104),
        PAY_CREATE_PCENTER_ERROR(103105),
        PAY_CHECK_GATEWAY_DISCONNECT(103201),
        PAY_CHECK_GATEWAY_IP_BANNED(103202),
        PAY_CHECK_GATEWAY_ERROR(103203),
        PAY_CHECK_TOKEN_ERROR(103204),
        PAY_CHECK_PCENTER_ERROR(103205);

        final int code;

        PayExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public PayEx create(Throwable cause, Integer pluginCode, String info) {
            return new PayEx(this, cause, pluginCode, info);
        }
    }
}
