package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;

/**
 * The push channel over the gateway.
 */
public interface IPushService {

    /**
     * Connects the push channel with the engine's data; the listener hears the channel's state and
     * every push.
     */
    void connectPush(JSONObject connectData, IPushListener listener);

    /**
     * Closes the push channel; it is not reconnected on its own afterwards.
     */
    void disconnectPush();

    interface IPushListener {
        void onConnect();

        void onDisconnect();

        /**
         * A push's info, as JSON text.
         */
        void onRespond(String content);
    }
}
