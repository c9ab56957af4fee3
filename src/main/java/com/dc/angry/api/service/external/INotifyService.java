package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.arch.action.Action3;

/**
 * Notices inside the SDK (e.g. "device_login_start", "region_get_end"): every observer gets each
 * notice's tag, message and data.
 */
public interface INotifyService {

    /**
     * Adds an observer; gives the key that remove takes.
     */
    String observe(Action3<String, String, JSONObject> cb);

    void remove(String key);

    void notify(String tag, String message, JSONObject data);
}
