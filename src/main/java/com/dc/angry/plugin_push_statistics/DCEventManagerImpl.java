/*
 * Turns events observed from the notify service into monitor reports. onStart subscribes
 * eventListener to notifyService when it is present. For each event, the listener puts the data
 * (or an empty object when the data is null) under "data". It then reports to primaryMonitor with
 * a label and an event code, and also sends two of these events to adjustMonitor. Login-flow
 * events are matched first, whatever the platform. Other events are matched only within a
 * per-platform branch, which also sets "reserve1" to a lowercase platform name.
 */
package com.dc.angry.plugin_push_statistics;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action3;

@ServiceProvider(IDCEventManagerService.class)
public class DCEventManagerImpl implements IDCEventManagerService {

    /**
     * Filled by the generated provider's binder when an INotifyService is found.
     */
    @FindService
    INotifyService notifyService;

    /**
     * The two IMonitorService fields are told apart only by the extra value, "dianchu" or
     * "adjust", which the provider's findings use to pick the field.
     */
    @FindService(extra = "dianchu")
    IMonitorService primaryMonitor;
    @FindService(extra = "adjust")
    IMonitorService adjustMonitor;

    //把通知事件转为监控上报
    private Action3<String, String, JSONObject> eventListener = (event, platform, data) -> {
        // With no primary monitor nothing is reported at all, not even the adjustMonitor events
        // below.
        if (primaryMonitor == null) return;
        JSONObject jsonObject = new JSONObject();
        // Payload handed to both monitors; null data becomes an empty object, so "data" is always
        // present.
        jsonObject.put("data", data == null ? new JSONObject() : data);
        // These four branches are checked before any platform branch, so they fire for any
        // platform value; a null event throws NullPointerException here.
        if (event.equals("region_get_start")) {
            primaryMonitor.doMonitor("获取用户中心路由开始", "event_7", jsonObject);
        } else if (event.equals("region_get_end")) {
            primaryMonitor.doMonitor("获取用户中心路由结束", "event_8", jsonObject);
        } else if (event.equals("device_login_start")) {
            primaryMonitor.doMonitor("设备号登陆开始", "event_9", jsonObject);
        } else if (event.equals("device_login_end")) {
            primaryMonitor.doMonitor("设备号登陆结束", "event_10", jsonObject);
            // Only device_login_end also reaches adjustMonitor, under "guest_login" with an empty
            // label.
            if (adjustMonitor != null) adjustMonitor.doMonitor("", "guest_login", jsonObject);
        } else if ("GOOGLE".equals(platform) || "FLEXION".equals(platform)) {
            if ("GOOGLE".equals(platform)) jsonObject.put("reserve1", "google");
            else jsonObject.put("reserve1", "flexion");
            // Event names missing from the cases below fall through the switch and report nothing.
            switch (event) {
                case "pay_purchase_start":
                    primaryMonitor.doMonitor("开始充值", "event_24", jsonObject);
                    break;
                case "pay_purchase_success":
                    primaryMonitor.doMonitor("充值成功", "event_26", jsonObject);
                    break;
                case "pay_purchase_failed":
                    primaryMonitor.doMonitor("充值失败", "event_28", jsonObject);
                    break;
                case "pay_order_unconsumeorder":
                    primaryMonitor.doMonitor("查询有漏掉", "event_29", jsonObject);
                    break;
                case "pay_checkorder_success":
                    primaryMonitor.doMonitor("验证订单成功", "event_30", jsonObject);
                    break;
                case "pay_checkorder_failed":
                    primaryMonitor.doMonitor("验证订单失败", "event_31", jsonObject);
                    break;
                case "social_login_start":
                    primaryMonitor.doMonitor("社交账号登录开始", "event_11", jsonObject);
                    break;
                case "social_login_end":
                    primaryMonitor.doMonitor("社交账号登录结束", "event_12", jsonObject);
                    // FLEXION logins reach only the primary monitor; only GOOGLE ones also report
                    // "google_login" to adjustMonitor.
                    if ("GOOGLE".equals(platform) && adjustMonitor != null)
                        adjustMonitor.doMonitor("", "google_login", jsonObject);
                    break;
            }
        } else if ("FACEBOOK".equals(platform)) {
            jsonObject.put("reserve1", "facebook");
            switch (event) {
                case "social_login_start":
                    primaryMonitor.doMonitor("社交账号登录开始", "event_11", jsonObject);
                    break;
                case "social_login_end":
                    primaryMonitor.doMonitor("社交账号登录结束", "event_12", jsonObject);
                    break;
            }
        } else if ("TWITTER".equals(platform)) {
            jsonObject.put("reserve1", "twitter");
            switch (event) {
                case "social_login_start":
                    primaryMonitor.doMonitor("社交账号登录开始", "event_11", jsonObject);
                    break;
                case "social_login_end":
                    primaryMonitor.doMonitor("社交账号登录结束", "event_12", jsonObject);
                    break;
            }
        } else if ("VKONTAKTE".equals(platform)) {
            jsonObject.put("reserve1", "vkontakte");
            switch (event) {
                case "social_login_start":
                    primaryMonitor.doMonitor("社交账号登录开始", "event_11", jsonObject);
                    break;
                case "social_login_end":
                    primaryMonitor.doMonitor("社交账号登录结束", "event_12", jsonObject);
                    break;
            }
        } else if ("HUAWEI".equals(platform)) {
            jsonObject.put("reserve1", "huawei");
            switch (event) {
                case "social_login_start":
                    primaryMonitor.doMonitor("社交账号登录开始", "event_11", jsonObject);
                    break;
                case "social_login_end":
                    primaryMonitor.doMonitor("社交账号登录结束", "event_12", jsonObject);
                    break;
            }
        } else if ("OPPO".equals(platform)) {
            jsonObject.put("reserve1", "oppo");
            switch (event) {
                case "social_login_start":
                    primaryMonitor.doMonitor("社交账号登录开始", "event_11", jsonObject);
                    break;
                case "social_login_end":
                    primaryMonitor.doMonitor("社交账号登录结束", "event_12", jsonObject);
                    break;
            }
        }
    };

    /**
     * notifyService is read when this runs, so it must already be bound; if it is null the
     * listener is never registered and no events are reported.
     */
    void onStart() {
        if (notifyService != null) {
            notifyService.observe(eventListener);
        }
    }
}
