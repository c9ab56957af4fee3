/*
 * Declares product handling for payments: refreshing native product info from a given JSON config
 * or from the remote side, mapping a product id to a pay id (which may be null), converting client
 * panel products and fetching localized prices.
 */
package com.dc.angry.api.interfaces

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.external.IPayService

interface IProductManager {

    /**
     * 使用传入的产品配置，更新内部产品信息
     */
    fun updateNativeProductFromConfig(proMap: JSONObject)

    /**
     * 从远端拉取
     */
    fun updateNativeProductFromRemote()

    /**
     * 匹配ProductId到PayId
     */
    fun mapProductIdToPayId(productId: String): String?

    /**
     * 将客户端的支付面板的Product，转为内部Product
     */
    fun convertAsNativeProduct(product: IPayService.ClientProduct): IPayService.NativeProductInfo

    fun getProductLocalizePrice(productIds: MutableList<String>): List<IPayService.ProductLocalizePrice>
}
