/*
 * Groups the string keys under which persisted values are stored and read, split into nested
 * interfaces for login, network gateway, logs, monitoring and device identity; each interface
 * holds only constants.
 */
package com.dc.angry.utils.sp;

public class PreferKey {
    /**
     * 存储本地token
     */
    public interface People {
        String LOGIN_TYPE = "login_type";
        String TOKEN = "local_token";
    }

    /**
     * 存储网络
     */
    public interface Network {
        String REGION_NAME = "dcRegionName";
        String GETWAY_UUID = "getWayUUID";
        String CACHE_GATEWAY_INFO = "cacheGatewayInfo";
    }

    /**
     * 存储监控日志
     */
    public interface Log {
        String NETWORK_CONTEXT_DATA = "network_context_data";
    }

    /**
     * Keys for the push token, events not yet sent, and an activity flag with its timestamp.
     */
    public interface Monitor{
        String DEVICE_PUSH_TOKEN = "devicePushToken";
        String UNSEND_EVENTS = "unsend_events";
        String IS_ACTIVITY = "isactivity";
        String IS_ACTIVITY_TIMESTAMP = "timeStamp";
    }

    public interface Device {
        String DEVICE_ID = "DCDeviceId" ;

        String DEVICE_ID_TYPE = "DCDeviceIdType";
        String DEVICE_ENGINE_LANG = "engineLanguage";
    }
}
