/*
 * A fastjson bean whose @JSONField names map the capitalised reply keys Region, Guide and
 * RouteList onto these fields; a key absent from the reply leaves its field null.
 */
package com.dc.angry.gateway.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The Data of approute/GetRegionRoute: every region's routes, the default region and the guide
 * region.
 */
public class RegionRouteData {

    /**
     * The JSONField name also applies when serialising, so the bean is written back under the same
     * capitalised keys.
     */
    @JSONField(name = "Region")
    private String region;

    @JSONField(name = "Guide")
    private String guide;

    @JSONField(name = "RouteList")
    private List<RouteItemData> routeList;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public List<RouteItemData> getRouteList() {
        return routeList;
    }

    public void setRouteList(List<RouteItemData> routeList) {
        this.routeList = routeList;
    }
}
