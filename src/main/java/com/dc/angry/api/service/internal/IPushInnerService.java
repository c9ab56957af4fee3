package com.dc.angry.api.service.internal;

import com.dianchu.chaosgateway.MessageProtos;

/**
 * The push service as the gateway sees it.
 */
public interface IPushInnerService {

    /**
     * Handles a push message that arrived on the gateway connection.
     */
    void handlePushRespond(MessageProtos.Message msg);

    /**
     * Reconnects push if it was connected before and has dropped.
     */
    void connectPushWithCache();
}
