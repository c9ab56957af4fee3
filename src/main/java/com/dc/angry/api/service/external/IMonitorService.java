package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;

/**
 * One monitor (the provider's extra: "dianchu", "firebase", "facebook", "appsflyer", "adjust",
 * ...) that reports the game's events.
 */
public interface IMonitorService {

    /**
     * Reports an event: its name or type, its id or tag, and its values.
     */
    void doMonitor(String eventName, String eventId, JSONObject extra);
}
