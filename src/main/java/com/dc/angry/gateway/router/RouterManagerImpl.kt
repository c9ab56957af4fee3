/*
 * Picks and applies the gateway route for one connector: it fetches the region route list through
 * the connector's requester, keeps it in memory, selects a route item, and stores its region id,
 * best IP and port. optimizeRegion and both chooseSpecifyRegion overloads chain route data,
 * chooseRouteItem and applyRouteItem; only the chooseSpecifyRegion overloads then call
 * connector.connect(). Only a main router saves the chosen region in preferences under
 * dcRegionName and reads it back, so the saved region steers selection only there. routerChanged
 * is set by each route update and cleared by connected().
 */
package com.dc.angry.gateway.router

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.external.INotifyService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.api.IGatewayTcpConnector
import com.dc.angry.gateway.api.IRouterManager
import com.dc.angry.gateway.bean.RegionRouteData
import com.dc.angry.gateway.bean.RouteItemData
import com.dc.angry.gateway.exception.RouterException
import com.dc.angry.utils.common.ConvertUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.sp.PreferManager

internal class RouterManagerImpl(private val connector: IGatewayTcpConnector, private val mainRouter: Boolean) : IRouterManager {

    private var regionId = ""
    private var host = ""
    private var port = ""
    /**
     * Set by updateRouter, including through applyRouteItem, and cleared only by connected().
     */
    private var routerChanged = false
    private var packageService: IPackageService? = null
    private var notifyService: INotifyService? = null
    /**
     * Holds the first successfully parsed route data; nothing here clears it, so later calls reuse
     * it without a request.
     */
    private var cachedRouteData: RegionRouteData? = null

    override fun updateRegionId(regionId: String?) {
        this.regionId = regionId ?: ""
    }

    override fun updateRouter(host: String, port: String) {
        this.host = host
        this.port = port
        routerChanged = true
    }

    override fun getRegionId(): String {
        return regionId
    }

    override fun getHost(): String {
        return host
    }

    override fun getPort(): String {
        return port
    }

    override fun connected() {
        routerChanged = false
    }

    override fun isRouterChanged(): Boolean {
        return routerChanged
    }

    /**
     * Returns null for a non-main router or when nothing is saved; otherwise parses the JSON
     * written by cacheCurrentRegion.
     */
    override fun getCurrentRegion(): IGatewayService.RegionInfo? {
        if (!mainRouter) {
            return null
        }
        val json = PreferManager.useDefault().get("dcRegionName", "")
        return if (TextUtils.isEmpty(json)) {
            null
        } else {
            JSONObject.parseObject(json, IGatewayService.RegionInfo::class.java)
        }
    }

    override fun cacheCurrentRegion(routeItem: RouteItemData) {
        PreferManager.useDefault().set("dcRegionName",
            JSON.toJSONString(IGatewayService.RegionInfo().apply {
                // The route's string region id is converted with ConvertUtils.s2i before it is
                // stored.
                regionId = ConvertUtils.s2i(routeItem.regionId)
                regionName = routeItem.region
            }))
    }

    override fun isMainRouter(): Boolean {
        return mainRouter
    }

    override fun optimizeRegion(): ITask<RouteItemData> {
        // Sends region_get_start, fetches or reuses route data, picks a route with no target
        // region, sends region_get_end and applies the route; unlike chooseSpecifyRegion it does
        // not connect.
        return Tasker.just<Unit> {
            requireNotifyService().notify("region_get_start", "", null)
        }.taskMap {
            getRegionRouteData()
        }.taskMap {
            chooseRouteItem(it, null)
        }.map {
            requireNotifyService().notify("region_get_end", "", null)
            it
        }.map {
            applyRouteItem(it)
        }.toTask()
    }

    override fun chooseSpecifyRegion(region: String?): ITask<Unit> {
        // Work is skipped only for a connected main router whose requested region equals the saved
        // region name; since getCurrentRegion() returns null when nothing is saved, a null region
        // also returns early in that case.
        if (isMainRouter() && connector.isConnectedNow()) {
            if (region == getCurrentRegion()?.regionName) {
                return Tasker.success(Unit)
            }
        }
        //拿取路由线路信息，然后选择一个可用的区域进行连接
        return Tasker.from(getRegionRouteData()).taskMap {
            chooseRouteItem(it, region)
        }.map {
            applyRouteItem(it)
        }.taskMap {
            connector.connect()
        }.toTask()
    }

    override fun chooseSpecifyRegion(regionRouteData: RegionRouteData, region: String): ITask<Unit> {
        return Tasker.from(chooseRouteItem(regionRouteData, region)).map {
            applyRouteItem(it)
        }.taskMap {
            connector.connect()
        }.toTask()
    }

    override fun getRegionList(): ITask<List<String>> {
        // Region names come back in route order, skipping empty ones; duplicates are kept, and a
        // null routeList gives an empty list.
        return Tasker.from(getRegionRouteData()).map<List<String>> {
            val result = mutableListOf<String>()
            it.routeList?.forEach { route ->
                if (!TextUtils.isEmpty(route.region)) {
                    result.add(route.region)
                }
            }
            result
        }.toTask()
    }

    /**
     * Selection runs inside hookMap and reports through await: success with the chosen item, or
     * RouterException(910) when no route matched.
     */
    private fun chooseRouteItem(routeData: RegionRouteData, region: String?): ITask<RouteItemData> {
        return Tasker.empty<Unit>()
            .runOnSubThread(UIHandler.INSTANCE.sub())
            .hookMap { _: Unit?, await: IAwait<RouteItemData> ->
                var bestOne: RouteItemData? = null

                val currentUsedRegion = getCurrentRegion()
                val list = routeData.routeList ?: emptyList()
                // Example with default region A, guide B, no saved region and no target: A
                // (minDelay 80 after seekBestOne) is taken first, then B at 40 replaces it, so B
                // wins; if C were the saved region, reaching C would pick it at once and stop.
                // seekBestOne runs only on matching routes, before minDelay is read.
                for (route in list) {
                    if (TextUtils.isEmpty(route.region)) {
                        continue
                    }
                    // 指定了目标 region，则取第一个匹配的。
                    if (region != null) {
                        if (route.region == region) {
                            route.seekBestOne()
                            bestOne = route
                            break
                        }
                        continue
                    }
                    // 未指定区域，则优先取当前区域，否则取默认区域和引导区域中延时最小的一个。
                    if (route.region == routeData.region
                        || route.region == routeData.guide
                        || route.region == currentUsedRegion?.regionName) {
                        route.seekBestOne()
                        if (route.region == currentUsedRegion?.regionName) {
                            bestOne = route
                            break
                        }
                        // Ties keep the earlier route because the comparison is strict.
                        if (bestOne == null || route.minDelay < bestOne.minDelay) {
                            bestOne = route
                        }
                    }
                }
                if (bestOne == null) {
                    Agl.d("region not exist: guide region is ${routeData.guide}, default region is ${routeData.region}, choose region is ${region}")
                    await.onError(RouterException(910))
                } else {
                    await.onSuccess(bestOne)
                }
            }
            .runOnMainThread(UIHandler.INSTANCE.main()).toTask()
    }

    //选择线路改变路由，并缓存路由到本地
    private fun applyRouteItem(bestOne: RouteItemData): RouteItemData {
        // Sets regionId directly instead of through updateRegionId; the updateRouter call then
        // marks the router as changed.
        regionId = bestOne.regionId
        updateRouter(bestOne.bestIp, bestOne.port)
        //只处理主线路路由
        if (mainRouter) {
            cacheCurrentRegion(bestOne)
        }
        return bestOne
    }

    override fun getRegionRouteData(): ITask<RegionRouteData> {
        // The request, including the app key lookup, is built before the cache check, so
        // requirePackageService() runs even on a cache hit.
        val requestInfo = IGatewayService.GatewayRequestInfo()
        requestInfo.servicePath = "approute"
        requestInfo.httpPath = "GetRegionRoute"
        requestInfo.method = "GetRegionRoute"
        requestInfo.header["Gw-Key"] = requirePackageService().getAppKey()
        requestInfo.setBody(JSONObject().toJSONString())

        if (cachedRouteData != null) {
            Agl.d(JSON.toJSONString(cachedRouteData, true))
            return Tasker.success(cachedRouteData!!)
        }
        return Tasker.from(connector.requester.request(requestInfo)).map {
            var routeData: RegionRouteData? = null
            if (!TextUtils.isEmpty(it.body)) {
                val jsonObject = JSON.parseObject(it.body)
                val code = jsonObject.getInteger("Code")
                // An empty body, a missing or non-zero Code, or a null Data object ends in
                // RouterException(909); the cache is set only after a non-null result.
                if (code != null && code == 0) {
                    routeData = jsonObject.getObject("Data", RegionRouteData::class.java)
                }
            }
            if (routeData == null) {
                throw RouterException(909)
            }
            cachedRouteData = routeData
            routeData
        }.toTask()
    }

    // 按需查找服务，未找到时下次调用会重新查找
    private fun requirePackageService(): IPackageService {
        if (packageService == null) {
            packageService = ServiceFinderProxy.findService<IPackageService>(IPackageService::class.java)
        }
        return packageService!!
    }

    private fun requireNotifyService(): INotifyService {
        if (notifyService == null) {
            notifyService = ServiceFinderProxy.findService<INotifyService>(INotifyService::class.java)
        }
        return notifyService!!
    }
}
