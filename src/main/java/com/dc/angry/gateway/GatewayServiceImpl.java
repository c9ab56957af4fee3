/*
 * Exposes one TCP gateway connection as both the public and the inner gateway service. onLoad
 * reads host, port and region id from the net_config section of plugin_gateway, and onStart must
 * follow it: it parses tcp_config, initializes the shared connector, starts network watching,
 * routes connector events to the monitor hub and starts a keep-alive timer. Requests, region
 * listing and region choice all go through that connector and turn failures into gateway errors;
 * only distributeTo builds a temporary connector for another region. Network callbacks act only
 * once the package service reports it is initialized.
 */
package com.dc.angry.gateway;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.interfaces.gateway.ITcpMonitor;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.gateway.monitor.KeepAliveTimer;
import com.dc.angry.gateway.monitor.GatewayMonitorHub;
import com.dc.angry.gateway.monitor.NetworkChangeReceiver;
import com.dc.angry.gateway.api.IGatewayTcpConnector;
import com.dc.angry.gateway.bean.TcpClientConfig;
import com.dc.angry.gateway.exception.RouterException;
import com.dc.angry.gateway.router.TcpConnector;

import java.util.List;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ServiceProviders({@ServiceProvider(IGatewayService.class), @ServiceProvider(IGatewayInnerService.class)})
public class GatewayServiceImpl implements IGatewayTcpMonitor, IGatewayService, IGatewayInnerService {
    @FindService
    IPushInnerService pushService;
    @FindService
    IPackageService packageService;
    @FindService
    IPackageInnerService packageInnerService;
    @FindService
    INotifyService notifyService;
    // host, port and regionId start empty and are filled by onLoad; onStart and distributeTo pass
    // them to connector init.
    private String host = "";
    private String port = "";
    private String regionId = "";
    private NetworkChangeReceiver connectionHelper = new NetworkChangeReceiver();
    private GatewayMonitorHub gatewayMonitors = new GatewayMonitorHub();
    // The main connector, shared by every request, region call and monitor; one-off connectors in
    // distributeTo are built with false instead.
    private IGatewayTcpConnector tcpConnector = new TcpConnector(true);
    private JSONObject pluginConfig;
    private JSONObject netConfig;

    void onLoad(@ConfigName("plugin_gateway")JSONObject pluginConfig) {
        this.pluginConfig = pluginConfig;
        // pluginConfig must be non-null and contain net_config, since these calls dereference the
        // results directly.
        this.netConfig = this.pluginConfig.getJSONObject("net_config");
        this.regionId = netConfig.getString("region_id");
        this.host = netConfig.getString("host");
        this.port = netConfig.getString("port");
    }

    void onStart() {
        // A missing tcp_config parses to null, and a default TcpClientConfig is used instead.
        TcpClientConfig clientConfig = JSON.parseObject(pluginConfig.getString("tcp_config"), TcpClientConfig.class);
        if (clientConfig == null)
            clientConfig = new TcpClientConfig();
        tcpConnector.init(host, port, regionId, clientConfig, netConfig);
        connectionHelper.onStart();
        // Registered after init, so the connector's connect and disconnect events reach
        // gatewayMonitors through onConnected and onDisconnected.
        registerTcpMonitor();
        monitorAppForeground();
    }

    private void monitorAppForeground(){
        new KeepAliveTimer() {
            @Override
            public void onBackgroundTimeout() {
                // Disconnects only when a link is up, so a background timeout while already
                // offline does nothing.
                if (tcpConnector.isConnectedNow())
                    tcpConnector.disConnect();
            }

            @Override
            public void wakeup() {
                // On wakeup only the push service is asked to reconnect; the gateway connector is
                // not restarted here.
                pushService.connectPushWithCache();
            }
        }.start();

    }

    private void registerTcpMonitor() {
        tcpConnector.registerMonitor(new ITcpMonitor() {
            @Override
            public void onConnected() {
                GatewayServiceImpl.this.onConnected();
            }

            @Override
            public void onDisconnected() {
                GatewayServiceImpl.this.onDisconnected();
            }
        });
    }

    @Override
    public void onConnected() {
        gatewayMonitors.notifyConnected();
    }

    @Override
    public void onDisconnected() {
        gatewayMonitors.notifyDisconnected();
    }

    @Override
    public ITask<GatewayRespondInfo> distribute(GatewayRequestInfo request) {
        // A null request fails at once with the parameter error and never reaches the connector.
        if (request == null)
            return Tasker.error(GatewayExFactory.SG_GATEWAY_PARAM_ERROR.create());
        return Tasker.from(tcpConnector.getRequester().request(request))
                .toTask();
    }

    @Override
    public ITask<GatewayRespondInfo> distributeTo(GatewayRequestInfo request, String regionName) {
        if (request == null || TextUtils.isEmpty(regionName))
            return Tasker.error(GatewayExFactory.SG_GATEWAY_PARAM_ERROR.create());
        // When the target is already the current region, the main connector handles the request
        // and no second connection is opened.
        if(getCurrentRegion().regionName.equals(regionName))
            return distribute(request);
        IGatewayTcpConnector connector = new TcpConnector(false);
        TcpClientConfig clientConfig = new TcpClientConfig();
        // keep_connection is off and fixed_route on for this one-off connector, unlike the parsed
        // config the main connector uses.
        clientConfig.keep_connection = false;
        clientConfig.fixed_route = true;
        connector.init(host, port, regionId, clientConfig, netConfig);
        // Route data comes from the main connector's router, the temporary connector picks the
        // named region from it and then sends the request; any error that is not already a DcEx is
        // wrapped as SG_GATEWAY_UNKNOWN.
        return Tasker.from(tcpConnector.getRouterManager().getRegionRouteData())
                .taskMap(data -> connector.getRouterManager().chooseSpecifyRegion(data, regionName))
                .taskMap(region -> connector.getRequester().request(request))
                .doOnError(error -> Tasker.error(!(error instanceof DcEx) ? GatewayExFactory.SG_GATEWAY_UNKNOWN.create(error) : error))
                .toTask();
    }


    @Override
    public ITask<List<String>> getRegionList() {
        return Tasker.from(tcpConnector.getRouterManager().getRegionList())
                .doOnError(error -> {
                    // A RouterException keeps only its code, GatewayEx code 204102 maps to
                    // IP-banned, any other GatewayEx becomes a route error, and anything else
                    // becomes GATEWAY_UNKNOWN.
                    if (error instanceof RouterException)
                        return Tasker.error(GatewayExFactory.GATEWAY_ROUTE_ERROR.create(((RouterException) error).getCode()));
                    if (error instanceof GatewayEx) {
                        if (((GatewayEx) error).getCode() == 204102)//IP地址被禁
                            return Tasker.error(GatewayExFactory.GATEWAY_IP_BANNED.create(error));
                        return Tasker.error(GatewayExFactory.GATEWAY_ROUTE_ERROR.create(error));
                    }
                    return Tasker.error(GatewayExFactory.GATEWAY_UNKNOWN.create(error));
                })
                .toTask();
    }

    @Override
    public ITask<AngryVoid> chooseRegion(String region) {
        if(TextUtils.isEmpty(region))
            return Tasker.error(GatewayExFactory.GATEWAY_PARAM_ERROR.create());
        // The connector's Unit result is mapped to AngryVoid.instance; errors are translated as in
        // getRegionList, and GatewayEx code 204001 additionally becomes GATEWAY_DISCONNECT.
        return Tasker.from(tcpConnector.chooseRegion(region))
                .map(unit -> AngryVoid.instance)
                .doOnError(error -> {
                    if (error instanceof RouterException)
                        return Tasker.error(GatewayExFactory.GATEWAY_ROUTE_ERROR.create(((RouterException) error).getCode()));
                    if (error instanceof GatewayEx) {
                        switch (((GatewayEx) error).getCode()) {
                            case 204001:
                                return Tasker.error(GatewayExFactory.GATEWAY_DISCONNECT.create(error));
                            case 204102://IP地址被禁
                                return Tasker.error(GatewayExFactory.GATEWAY_IP_BANNED.create(error));
                            default:
                                return Tasker.error(GatewayExFactory.GATEWAY_ROUTE_ERROR.create(error));
                        }
                    }
                    return Tasker.error(GatewayExFactory.GATEWAY_UNKNOWN.create(error));
                })
                .toTask();
    }

    @Override
    public RegionInfo getCurrentRegion() {
        // Reads live router state, so the result changes after chooseRegion or
        // manualUpdateGateway.
        return tcpConnector.getRouterManager().getCurrentRegion();
    }

    @Override
    public void manualUpdateGateway(@NotNull String host, @NotNull String port, @NotNull String regionId) {
        // The region id is cleared before the router is replaced, so the manual host and port
        // apply with no region. The connector then (re)connects there, also over a live link, and
        // is awaited with a StubAwait.
        tcpConnector.getRouterManager().updateRegionId("");
        tcpConnector.getRouterManager().updateRouter(host, port);
        tcpConnector.start().await(new Tasker.StubAwait<>());
    }


    @Override
    public void registerGatewayMonitor(@NotNull IGatewayTcpMonitor monitor) {
        gatewayMonitors.addMonitor(monitor);
    }

    @Override
    public void unregisterGatewayMonitor(@NotNull IGatewayTcpMonitor monitor) {
        gatewayMonitors.removeMonitor(monitor);
    }

    @Override
    public void clearGatewayMonitor() {
        gatewayMonitors.clear();
    }

    @Override
    @Nullable
    public String getDefaultRegionId(){
        return tcpConnector.getRouterManager().getRegionId();
    }

    @NotNull
    @Override
    public IDataProcessor getDefaultDataProcessor() {
        return tcpConnector.getDataProcessor();
    }

    @Override
    public void onNetworkDisconnect() {
        // Until the package service is initialized, network changes leave the connector untouched.
        if(packageInnerService.isInitialized())
            tcpConnector.disConnect();
    }

    @Override
    public void onNetworkConnected() {
        if(packageInnerService.isInitialized()){
            // Awaited with a StubAwait; if a link already exists, the task it waits on is an
            // already succeeded one.
            startConnectDefaultGateway().await(new Tasker.StubAwait<>());
        }
    }

    @NotNull
    @Override
    public ITask<Unit> connect() {
        return tcpConnector.connect();
    }

    @NotNull
    @Override
    public String getDefaultHost() {
        return tcpConnector.getRouterManager().getHost();
    }

    @NotNull
    @Override
    public String getDefaultPort() {
        return tcpConnector.getRouterManager().getPort();
    }

    @NotNull
    @Override
    public ITask<Unit> startConnectDefaultGateway() {
        // An existing link returns a succeeded Unit task, so repeated calls do not restart the
        // connector.
        if(tcpConnector.isConnectedNow())
            return Tasker.success(Unit.INSTANCE);
        return tcpConnector.start();
    }
}
