/*
 * Declares the routing contract for a gateway connection: the current region id, host and port, a
 * flag for route changes, region route data fetched as tasks, the cached current region, and
 * choosing a region automatically or by name.
 */
package com.dc.angry.gateway.api;

import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.gateway.bean.RegionRouteData;
import com.dc.angry.gateway.bean.RouteItemData;

import java.util.List;

import kotlin.Unit;

public interface IRouterManager {

    void updateRegionId(String regionId);

    /**
     * 更新路由，包括IP、端口、域名等
     */
    void updateRouter(String host, String port);

    /**
     * 获取当前使用的RegionId
     */
    String getRegionId();

    /**
     * 获取当前使用的IP
     */
    String getHost();

    /**
     * 获取当前使用的端口
     */
    String getPort();

    /**
     * 获取区域列表
     */
    ITask<List<String>> getRegionList();

    /**
     * 是否发生过路由改变
     */
    boolean isRouterChanged();

    /**
     * 获取区域路由列表，即获取服务器上维护的可用服务器列表
     */
    ITask<RegionRouteData> getRegionRouteData();

    /**
     * 缓存当前区域
     */
    void cacheCurrentRegion(RouteItemData routeItem);

    /**
     * 获取当前区域
     */
    IGatewayService.RegionInfo getCurrentRegion();

    /**
     * RouterManagerImpl clears the route-changed flag here, so call it once a connection succeeds.
     */
    void connected();

    boolean isMainRouter();

    ITask<RouteItemData> optimizeRegion();

    ITask<Unit> chooseSpecifyRegion(String region);

    /**
     * Overload for callers that already hold route data, so no fetch is needed before selection.
     */
    ITask<Unit> chooseSpecifyRegion(RegionRouteData regionRouteData, String region);
}
