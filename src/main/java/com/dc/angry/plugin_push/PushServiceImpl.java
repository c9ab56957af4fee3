/*
 * Controls a push connection through a PushConnectorImpl. onStart starts network-status
 * monitoring. connectPush hands over the connect data, routes pushed data to the listener's
 * onRespond, registers a TCP monitor and then connects. The connected flag follows connect
 * reports, ignores disconnects while the app is in the background, and is cleared by
 * disconnectPush. connectPushWithCache reconnects only when that flag is set and the connector
 * reports no live connection.
 */
package com.dc.angry.plugin_push;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.ITcpMonitor;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_push.connector.PushConnectorImpl;
import com.dc.angry.plugin_push.api.IPushConnector;
import com.dc.angry.plugin_push.api.IPushDataHandler;
import com.dc.angry.utils.log.Agl;
import com.dianchu.chaosgateway.MessageProtos;

import kotlin.Unit;

@ServiceProviders(
        {
                @ServiceProvider(IPushService.class),
                @ServiceProvider(IPushInnerService.class)
        }
)
public class PushServiceImpl implements IPushService, IPushInnerService {

    @FindService
    IAndroidService mAndroidService;

    private IPushConnector connector = new PushConnectorImpl();

    private boolean connected = false;

    void onStart() {
        connector.monitorNetworkStatus();
    }

    @Override
    public void connectPush(JSONObject connectData, final IPushListener listener) {
        connector.setEngineConnectData(connectData);
        // Pushed data goes straight to the listener's onRespond.
        connector.setPushDataMonitor(listener::onRespond);
        //连接状态的监控
        connector.registerMonitor(new ITcpMonitor() {
            @Override
            public void onConnected() {
                connected = true;
                listener.onConnect();
            }

            @Override
            public void onDisconnected() {
                //App在后台时不处理断开
                if (mAndroidService.isAppInBackgroundNow()) {
                    // Returning here leaves connected true, so a later connectPushWithCache call
                    // can reconnect after a background disconnect.
                    return;
                }
                connected = false;
                listener.onDisconnect();
            }
        });
        //连接
        connect();
    }

    private void connect() {
        // The result is only logged; a failure is passed to the stub's own onError first and is
        // not rethrown to callers.
        connector.connect().await(new Tasker.StubAwait<Unit>() {
            @Override
            public void onSuccess(Unit data) {
                Agl.d("---推送请求数据完成---");
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                Agl.d("---推送请求异常---");
            }
        });
    }

    @Override
    public void disconnectPush() {
        // With the flag cleared, connectPushWithCache will not reconnect until connectPush runs
        // again and onConnected is reported.
        connected = false;
        connector.disConnect();
    }

    // The cast throws ClassCastException if the connector does not also implement
    // IPushDataHandler.
    @Override
    public void handlePushRespond(MessageProtos.Message msg) {
        ((IPushDataHandler)connector).handlePushRespond(msg);
    }

    @Override
    public void connectPushWithCache() {
        // Example: connected true and isPushConnected false leads to connect(); if either the
        // connector is still connected or the flag is false, the call does nothing.
        if (connector.isPushConnected() || !connected) {
            return;
        }
        connect();
    }
}
