/*
 * Reports tracking events to the gateway under service path adtrace.v2 and keeps a per-device
 * record, in the events preferences, of what has been sent. doMonitor builds a payload from the
 * caller's extras and device data. sendEvent2Server sends it in up to five attempts and parks the
 * payload in the unsend_events map after the first failure. On each gateway TCP connection an
 * activation event is sent for the default region until one succeeds, and the parked events are
 * replayed afterwards. saveSuccessConfig closes each successful send by marking non-repeatable
 * events and activated regions and dropping the parked entry.
 */
package com.dc.angry.dc;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.DateUtil;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.NetworkUtils;
import com.dc.angry.utils.common.UIHandler;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

@ServiceProvider(value = IMonitorService.class, extra = "dianchu")
public class DcMonitorService implements IMonitorService {

    /** 扩展事件 */
    private static final String DC_EXTENSION = "dc_extension";
    /** 扩展事件 channel */
    private static final String EXTENSION_EVENT = "extension_event";
    /** 自定义事件 channel */
    private static final String CUSTOM_EVENT = "custom_event";
    /** 激活事件 channel */
    private static final String ACTIVE_EVENT = "active_event";
    /**
     * Flag in the caller's extras that marks an event as repeatable; it is also written into
     * parked payloads so a replay can read it.
     */
    private static final String IS_REPEAT_KEY = "isRepeat";
    private static final String EVENT_ID_KEY = "event_id";
    private static final String EVENT_NAME_KEY = "event_name";
    private static final String IP_KEY = "ip";
    /**
     * Appended to the track id to form the dedupe key, so a non-repeatable event is recorded once
     * per role: trackId "login" with role_id "42" gives "login42".
     */
    private static final String ROLE_ID_KEY = "role_id";

    @FindService
    IAndroidService mAndroidService;
    @FindService
    IGatewayService gatewayService;
    @FindService
    IGatewayInnerService gatewayInnerService;
    @FindService
    IPackageService packageService;

    /**
     * Filled by onLoad from the plugin config and copied into every custom and activation payload;
     * null until onLoad has run.
     */
    private String adUuid;
    private String mChannelId;
    /**
     * Reads the monitor plugin config; a missing key leaves the matching field null.
     */
    void onLoad(@ConfigName("plugin_monitor_dc") JSONObject object) {
        adUuid = object.getString("ad_uuid");
        mChannelId = object.getString("channel_id");
    }

    void onStart() {
        // Every connection of the gateway TCP link triggers sendActiveEvent, which also replays
        // parked events, so replays only start once a connection is up.
        gatewayInnerService.registerGatewayMonitor(new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                sendActiveEvent();
            }
        });
    }

    @Override
    public void doMonitor(String trackName, String trackId, JSONObject extra) {
        // Events without an id are dropped silently, since the id forms both the dedupe key and
        // the event_id field.
        if (trackId == null) {
            return;
        }
        // A missing extra becomes an empty object; a supplied one is changed in place, because the
        // data object is attached to it below.
        if (extra == null) {
            extra = new JSONObject();
        }
        Agl.d("event --> trackName = " + trackName + " & trackId=" + trackId + " & extra = " + extra.toJSONString());
        String roleId = extra.getString(ROLE_ID_KEY);
        String cacheKey = trackId + (roleId != null ? roleId : "");
        //是否允许重复上报
        boolean isRepeat = extra.containsKey(IS_REPEAT_KEY) && extra.getBoolean(IS_REPEAT_KEY);
        //不重复上报事件已经存在，直接返回
        if (!isRepeat && PreferManager.useEvents().get(cacheKey, 0) == 1) {
            return;
        }

        // The payload sent is extra's data object, created and attached when absent; the outer
        // extra, not data, holds the repeat flag that saveSuccessConfig reads after a success.
        JSONObject data = extra.getJSONObject("data");
        if (data == null) {
            data = new JSONObject();
            extra.put("data", data);
        }
        String path;
        // dc_extension events go to the extension channel with only the app key and region id
        // added; every other track name becomes a custom event carrying device, channel and
        // identity fields plus the event id, name, local IP and repeat flag.
        if (DC_EXTENSION.equals(trackName)) {
            path = EXTENSION_EVENT;
            data.put("app_key", packageService.getAppKey());
            data.put("logical_region_id", gatewayInnerService.getDefaultRegionId());
        } else {
            data.put("device_id", DeviceUtil.getDeviceId());
            data.put("mac", DeviceUtil.getMacAddress());
            data.put("os", 0);
            data.put("timestamp", DateUtil.timestamp(false));
            data.put("ad_uuid", adUuid);
            data.put("channel_id", mChannelId);
            data.put("user_agent", System.getProperty("http.agent"));
            data.put("ex_user_agent", null);
            data.put(EVENT_ID_KEY, trackId);
            data.put(EVENT_NAME_KEY, trackName);
            data.put(IP_KEY, NetworkUtils.getIPAddress(true));
            data.put(IS_REPEAT_KEY, isRepeat);
            path = CUSTOM_EVENT;
        }
        // Effectively final copy for the lambda, since extra is reassigned above.
        JSONObject finalExtra = extra;
        // Success marks the event and drops any parked copy under cacheKey; a final failure is
        // ignored here, so an entry parked during the retries stays for a later replay.
        sendEvent2Server(path, extra, trackId, "").await(r -> saveSuccessConfig(path, finalExtra, cacheKey), e -> {

        });

    }

    /**
     * Replays each entry of the parked unsend_events map with a single request and no retry; on
     * success saveSuccessConfig reads the flag stored inside the entry's data and removes the
     * entry by its map key. Entries with no value are skipped, and a failed replay stays parked
     * for the next connection.
     */
    private void sendCacheEvents() {
        JSONObject events = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
        if (events == null) return;
        for (String key : events.keySet()) {
            if (key == null) continue;
            JSONObject value = events.getJSONObject(key);
            if (value == null) continue;
            Agl.d("sendCacheEvents key = %s, object = %s", key, value.toJSONString());
            String path = value.getString("path");
            JSONObject data = value.getJSONObject("data");
            Tasker.just(() -> {
                IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
                request.httpPath = path;
                request.servicePath = "adtrace.v2";
                request.setBody(data.toJSONString());
                return request;
            }).taskMap(info -> gatewayService.distribute(info))
                    .map(r -> r.body)
                    .await(r -> saveSuccessConfig(path, data, key));
        }

    }

    /**
     * Sends extra's data object to path and retries on failure; eventId plus role_id rebuilds
     * doMonitor's dedupe key, while a non-empty key marks an activation send for that region id.
     * The result is the response body, delivered on the main thread.
     */
    private Tasker<String> sendEvent2Server(String path, JSONObject extra, String eventId, String key) {
        // Attempt counter, raised each time the request is built, so retryWhen knows which attempt
        // failed; a one-element array lets the lambdas change it.
        final int[] count = {0};
        // Key of the entry this send wrote to "unsend_events" after its first failure; read back
        // after a later success to remove that entry. One per send, so sends in flight keep apart.
        final String[] pendingCacheKey = {null};
        // A missing data object yields a fresh empty one that is not attached to extra, so an
        // empty JSON body is sent.
        JSONObject innerData = extra.getJSONObject("data");
        if (innerData == null) {
            innerData = new JSONObject();
        }
        JSONObject finalData = innerData;
        return Tasker.just(() -> {
            ++count[0];
            IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
            request.httpPath = path;
            request.servicePath = "adtrace.v2";
            request.setBody(finalData.toJSONString());
            return request;
        }).taskMap(info -> gatewayService.distribute(info))
                .map(r -> r.body)
                .runOnSubThread(UIHandler.INSTANCE.sub())
                .retryWhen(e -> {
                    // The fifth failure ends the chain with its error; an error returned from this
                    // handler stops retrying, while the success at its end lets the request run
                    // again.
                    if (count[0] == 5) {
                        return Tasker.error(e);
                    } else if (count[0] < 5) {
                        // Backoff doubles from five seconds: failures 1 to 4 wait 5000, 10000,
                        // 20000 and 40000 ms before the next attempt.
                        int delayTime = (int) (5000 * Math.pow(2, count[0] - 1));
                        Agl.d("DcMonitorService retryWhen count[0] = %d, delayTime = %d, thread = %s", count[0], delayTime, Thread.currentThread().getName());
                        try {
                            Thread.sleep(delayTime);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                        // Here isRepeat is true when the extra's flag is absent or false, the
                        // opposite of doMonitor's variable of that name, so true means the event
                        // is sent at most once.
                        boolean isRepeat = extra.containsKey(IS_REPEAT_KEY) ? !extra.getBoolean(IS_REPEAT_KEY) : true;
                        String roleId = extra.getString(ROLE_ID_KEY);
                        String cacheKey = (eventId == null ? "" : eventId) + (roleId != null ? roleId : "");
                        int executed = PreferManager.useEvents().get(cacheKey, 0);
                        //判断非重复事件是否已经执行，如果已经执行，则移除重试失败时暂存的未发送事件
                        if (executed == 1 && isRepeat) {
                            // An entry is parked only at the first failure, so removal is
                            // attempted from the second failure on; at the first failure the chain
                            // just stops.
                            if (count[0] > 1) {
                                removeCacheKey(cacheKey);
                            }
                            return Tasker.error(e);
                        }
                        //判断激活事件是否已经执行，如果已经执行则移除重试失败时暂存的未发送事件
                        if (!TextUtils.isEmpty(key)) {
                            boolean activeExecuted = isRegionActive(key);
                            if (activeExecuted) {
                                removeCacheKey(key);
                                return Tasker.error(e);
                            }
                        }
                        //第一次失败后，存数据
                        if (count[0] == 1) {
                            // Activation entries are keyed by region id. Non-repeatable ones use
                            // trackId plus role_id, so a resend overwrites the same entry.
                            // Repeatable ones add the current millis so each send keeps its own
                            // entry. The event's own repeat flag goes into the stored data so
                            // saveSuccessConfig can read it on replay.
                            String unsentKey;
                            if (ACTIVE_EVENT.equals(path)) {
                                unsentKey = gatewayInnerService.getDefaultRegionId();
                            } else {
                                // Stores the event's own flag (false when absent) so that
                                // saveSuccessConfig, reading it from data on replay, decides as it
                                // would for the live send.
                                finalData.put(IS_REPEAT_KEY, !isRepeat);
                                unsentKey = isRepeat ? cacheKey : cacheKey + System.currentTimeMillis();
                            }
                            pendingCacheKey[0] = unsentKey;
                            // Locks the same monitor as removeCacheKey, so this read, change and
                            // write of the shared unsend_events string does not interleave with a
                            // removal.
                            synchronized (this) {
                                JSONObject unsentEvents = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
                                JSONObject content = new JSONObject();
                                content.put("path", path);
                                content.put("data", finalData);
                                unsentEvents.put(unsentKey, content);
                                PreferManager.useEvents().set("unsend_events", JSON.toJSONString(unsentEvents));
                            }
                        }
                    }
                    return Tasker.success("");
                }).map(r -> {
                    //里面执行过说明，走了重试插入机制，所以移除这条请求
                    if (count[0] > 1) {
                        // In each flag case the key removed here is the one written at the first
                        // failure: the region id for activations, otherwise trackId plus role_id,
                        // or the saved key with its millis suffix for repeatable events.
                        String cacheKey = null;
                        if (ACTIVE_EVENT.equals(path)) {
                            cacheKey = gatewayInnerService.getDefaultRegionId();
                        } else {
                            String roleId = extra.getString(ROLE_ID_KEY);
                            cacheKey = (eventId == null ? "" : eventId) + (roleId != null ? roleId : "");
                            // Unlike in retryWhen, isRepeat defaults to false here, so an absent
                            // flag also takes the key saved in pendingCacheKey.
                            boolean isRepeat = extra.containsKey(IS_REPEAT_KEY) ? !extra.getBoolean(IS_REPEAT_KEY) : false;
                            if (!isRepeat) {
                                cacheKey = pendingCacheKey[0];
                            }
                        }
                        removeCacheKey(cacheKey);
                    }
                    return r;
                }).runOnMainThread(UIHandler.INSTANCE.main());
    }

    /**
     * Reads, edits and writes back the whole unsend_events JSON; removing a key that is not there
     * still rewrites the same map.
     */
    private synchronized void removeCacheKey(String cacheKey) {
        JSONObject map = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
        map.remove(cacheKey);
        PreferManager.useEvents().set("unsend_events", JSON.toJSONString(map));
    }

    /**
     * Records a successful send under cacheKey. A non-repeatable custom or extension event (flag
     * absent or false) is stored as 1, which makes doMonitor skip later reports with that key. For
     * activations cacheKey is the region id: region 7 sets isactivity7 to true and timeStamp7 to
     * the current time. Any parked copy under cacheKey is removed in all cases.
     */
    private void saveSuccessConfig(String path, JSONObject extra, String cacheKey) {
        if ((CUSTOM_EVENT.equals(path) || EXTENSION_EVENT.equals(path)) &&
                (extra.containsKey(IS_REPEAT_KEY) ? !extra.getBoolean(IS_REPEAT_KEY) : true)) {
            PreferManager.useEvents().set(cacheKey, 1);
        }
        if (ACTIVE_EVENT.equals(path)) {
            PreferManager.useEvents().set(getActiveEventKey(cacheKey), true);
            PreferManager.useEvents().set("timeStamp" + cacheKey, DateUtil.timestamp(true));
        }
        removeCacheKey(cacheKey);
    }


    /**
     * Sends an activation payload only when there is a default region that is not yet active.
     * Parked events are replayed after the activation ends, whether it succeeded or failed, or at
     * once when no activation is needed.
     */
    private void sendActiveEvent() {
        String defaultRegionId = gatewayInnerService.getDefaultRegionId();
        if (!TextUtils.isEmpty(defaultRegionId) && !isRegionActive(defaultRegionId)) {
            JSONObject activeData = new JSONObject();
            activeData.put("device_id", DeviceUtil.getDeviceId());
            activeData.put("mac", DeviceUtil.getMacAddress());
            activeData.put("os", 0);
            activeData.put("timestamp", DateUtil.timestamp(false));
            activeData.put("ad_uuid", adUuid);
            activeData.put("channel_id", mChannelId);
            activeData.put("user_agent", System.getProperty("http.agent"));
            activeData.put("ex_user_agent", null);
            // The device fields are wrapped under data because sendEvent2Server sends only that
            // member of its extra.
            JSONObject data = new JSONObject();
            data.put("data", activeData);
            // An empty eventId and the region id as key make the retry logic treat this as an
            // activation send.
            sendEvent2Server(ACTIVE_EVENT, data, "", defaultRegionId).await(r -> {
                saveSuccessConfig(ACTIVE_EVENT, data, defaultRegionId);
                sendCacheEvents();
            }, e -> sendCacheEvents());
        } else {
            sendCacheEvents();
        }
    }

    /**
     * Prefixing the region id gives each region its own activation flag.
     */
    private String getActiveEventKey(String key) {
        return "isactivity" + key;
    }

    /**
     * False until saveSuccessConfig records a successful activation for that region.
     */
    private boolean isRegionActive(String regionId) {
        return PreferManager.useEvents().get(getActiveEventKey(regionId), false);
    }
}
