/*
 * Starts a GatewayServerStub before each test that declares this rule and closes it after, so the
 * SDK's default gateway connection has a server to reach.
 */
package com.dc.angry;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.dispatcher.config.AppConfigManager;
import com.dc.stubs.gateway.GatewayServerStub;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the gateway stand-in for one test, at the port of the config's plugin_gateway.net_config.
 */
public class GatewayStubRule extends ExternalResource {

    /**
     * Null until before runs; tests use it to read received requests and to swap request handlers.
     */
    public GatewayServerStub server;

    @Override
    protected void before() throws Throwable {
        JSONObject net = new AppConfigManager(RuntimeEnvironment.getApplication())
                .read("plugin_gateway", JSONObject.class).getJSONObject("net_config");
        server = new GatewayServerStub(net.getIntValue("port")).start();
    }

    @Override
    protected void after() {
        server.close();
    }
}
