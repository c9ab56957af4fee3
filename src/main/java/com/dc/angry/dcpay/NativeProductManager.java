/*
 * Keeps an in-memory table of native products keyed by client product id, filled only from
 * configuration. updateNativeProductFromConfig adds or replaces entries without clearing earlier
 * ones. The lookup methods read that table: one converts a client product or throws, the other
 * lists configured prices. The remote update does nothing, and the pay id mapping returns null.
 */
package com.dc.angry.dcpay;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IProductManager;
import com.dc.angry.api.service.external.IPayService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NativeProductManager implements IProductManager {

    private Map<String, IPayService.NativeProductInfo> nativeProductMap = new HashMap<>();


    @Override
    public void updateNativeProductFromRemote() {

    }

    @NotNull
    @Override
    public List<IPayService.ProductLocalizePrice> getProductLocalizePrice(@NotNull List<String> productIds) {
        // Ids with no entry are skipped, so the result can be shorter than the input and keeps its
        // order; a repeated id yields repeated entries.
        List<IPayService.ProductLocalizePrice> result = new ArrayList<>();
        for (String productId : productIds) {
            IPayService.NativeProductInfo nativeProductInfo = nativeProductMap.get(productId);
            if (nativeProductInfo != null) {
                IPayService.ProductLocalizePrice price = new IPayService.ProductLocalizePrice();
                price.amount = nativeProductInfo.configAmount;
                price.currency = nativeProductInfo.configCurrency;
                price.productId = nativeProductInfo.productId;
                result.add(price);
            }
        }
        return result;
    }

    @Override
    public void updateNativeProductFromConfig(@NotNull JSONObject config) {
        // Each key is a product id whose object holds pay_id, amount and currency; the config
        // amount and currency start as copies of the remote ones, so key gem_100 with amount
        // "0.99" and currency "USD" gives "0.99" in both amount fields.
        for (String key : config.keySet()) {
            JSONObject productInfo = config.getJSONObject(key);
            String payId = productInfo.getString("pay_id");
            IPayService.NativeProductInfo product = new IPayService.NativeProductInfo();
            product.productId = key;
            product.configPayId = payId;
            product.remoteAmount = productInfo.getString("amount");
            product.configAmount = product.remoteAmount;
            product.remoteCurrency = productInfo.getString("currency");
            product.configCurrency = product.remoteCurrency;
            nativeProductMap.put(key, product);
        }
    }

    @Override
    public String mapProductIdToPayId(@NotNull String productId) {
        return null;
    }

    @NotNull
    @Override
    public IPayService.NativeProductInfo convertAsNativeProduct(@NotNull IPayService.ClientProduct clientProduct) {
        IPayService.NativeProductInfo nativeProduct = nativeProductMap.get(clientProduct.productId);
        // An unknown product id fails with a pay parameter error instead of returning null, so
        // callers such as pay never get a null product.
        if (nativeProduct == null) {
            throw IPayService.PayExFactory.PAY_PARAM_ERROR.create(931);
        }
        return nativeProduct;
    }
}
