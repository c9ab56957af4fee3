/*
 * Keeps callbacks under string keys and broadcasts each notify call to all of them on a background
 * task. observe returns the key that remove later takes.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.utils.common.ThreadUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ServiceProvider(INotifyService.class)
public class NotifyServiceImpl implements INotifyService {

    private Map<String, Action3<String, String, JSONObject>>observers;

    public NotifyServiceImpl() {
        // Concurrent: observers change on the caller while a notify task walks them on a pool thread.
        observers = new ConcurrentHashMap<>();
    }

    @Override
    public String observe(Action3<String, String, JSONObject> cb) {
        // The key is the callback's hashCode, so registering the same callback twice leaves one
        // entry, and two callbacks with equal hashes overwrite each other.
        String observeKey = String.valueOf(cb.hashCode());
        observers.put(observeKey, cb);
        return observeKey;
    }

    @Override
    public void remove(String key) {
        observers.remove(key);
    }

    @Override
    public void notify(String tag, String message, JSONObject data) {
        ThreadUtils.executeByFixed(3, new ThreadUtils.SimpleTask<Object>() {
            @Override
            public void exec() {
                for(Action3<String, String, JSONObject> cb : observers.values()) {
                    try {
                        cb.call(tag, message, data);
                    }catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
