package com.dc.angry.gateway.api

import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.base.task.ITask
import com.dc.angry.gateway.bean.RegionRouteData
import com.dc.angry.gateway.bean.RouteItemData

internal interface IRouterManager {

    /**
     * RouterManagerImpl stores null as an empty string, so getRegionId never returns null.
     */
    fun updateRegionId(regionId: String?)

    /**
     * 更新路由，包括IP、端口、域名等
     */
    fun updateRouter(host: String, port: String)

    /**
     * 获取当前使用的RegionId
     */
    fun getRegionId(): String

    /**
     * 获取当前使用的IP
     */
    fun getHost(): String

    /**
     * 获取当前使用的端口
     */
    fun getPort(): String

    /**
     * 获取区域列表
     */
    fun getRegionList(): ITask<List<String>>

    /**
     * 是否发生过路由改变
     */
    fun isRouterChanged(): Boolean

    /**
     * 获取区域路由列表，即获取服务器上维护的可用服务器列表
     */
    fun getRegionRouteData(): ITask<RegionRouteData>

    /**
     * 缓存当前区域
     */
    fun cacheCurrentRegion(routeItem: RouteItemData)

    /**
     * 获取当前区域
     */
    fun getCurrentRegion(): IGatewayService.RegionInfo?

    fun connected()

    /**
     * In RouterManagerImpl only the main router reads or writes the cached region in preferences.
     */
    fun isMainRouter(): Boolean

    /**
     * Picks and applies a route for the best region but does not connect.
     */
    fun optimizeRegion(): ITask<RouteItemData>

    /**
     * Applies the chosen route and then reconnects; a null region picks the current, default or
     * guide region.
     */
    fun chooseSpecifyRegion(region: String?): ITask<Unit>

    fun chooseSpecifyRegion(regionRouteData: RegionRouteData, region: String): ITask<Unit>
}
