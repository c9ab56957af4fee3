/*
 * Owns one gateway TCP link. connect() builds a DcTcpClient, exchanges public keys in a handshake
 * and marks the link connected; transform() compresses, encrypts and frames each request, then
 * sends it over that link. Replies come back through the client's listener: the first reply after
 * connecting settles the handshake through an AwaitHolder, and later ones go to handleMessage.
 * handleMessage hands one-way pushes to the push service and the rest to the await stored under
 * the message id. Pending awaits live in a SparseArray behind synchronized accessors, and a reply,
 * timeout, send cancel or disconnect removes each one, whichever comes first. init must run before
 * connect or transform, because both read tcpConfig.
 */
package com.dc.angry.gateway.router

import android.text.TextUtils
import android.util.SparseArray

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.aop.ano.BaseMonitor
import com.dc.angry.api.interfaces.gateway.IDataProcessor
import com.dc.angry.api.interfaces.gateway.ITcpMonitor
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IPackageInnerService
import com.dc.angry.api.service.internal.IPushInnerService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.api.IGatewayTcpConnector
import com.dc.angry.gateway.api.IRequestProcessor
import com.dc.angry.gateway.api.IRouterManager
import com.dc.angry.gateway.bean.NetEntireContext
import com.dc.angry.gateway.bean.RouteItemData
import com.dc.angry.gateway.bean.TcpClientConfig
import com.dc.angry.gateway.bean.TcpSendStatusAdapter
import com.dc.angry.gateway.processor.CryptoProcessor
import com.dc.angry.gateway.processor.RequestSender
import com.dc.angry.gateway.exception.ConnectException
import com.dc.angry.gateway.exception.IgnoreException
import com.dc.angry.gateway.exception.RouterException
import com.dc.angry.utils.common.EmptyUtil
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.common.ThreadUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl
import com.dianchu.chaosgateway.MessageProtos
import com.google.protobuf.ByteString
import com.vilyever.socketclient.DcTcpClient

import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * TCP链接器，负责TCP链接、分发数据
 */
class TcpConnector(isMainConnector: Boolean) : IGatewayTcpConnector {

    /**
     * Set only by init. connect, ensureClient and transform read it, so calling any of them before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var tcpConfig: TcpClientConfig
    private var routerManager: IRouterManager = RouterManagerImpl(this, isMainConnector)
    /**
     * True once the route is pinned, either by config or after optimizeRegion succeeds in connect;
     * while it is false, transform lets only the region-route request through.
     */
    private var fixedRoute = false

    /* 当前数据处理器 */
    private var dataProcessor = CryptoProcessor()
    /* tcp client工具类 */
    private var client: DcTcpClient? = null
    /* requester */
    @BaseMonitor
    private val requester = RequestSender(this)
    /* calling await */
    private val awaits = SparseArray<IAwait<MessageProtos.Message>>()

    /**
     * Set after the handshake reply is accepted and cleared on each disconnect of the current
     * client; it gates the routing of later replies to handleMessage.
     */
    private var connected = false
    /**
     * True from the start of a connect attempt until its chain succeeds or fails; a second
     * connect() in that window fails with 908 unless it is a retry.
     */
    private var connecting = false

    private var monitor: ITcpMonitor? = null

    /**
     * Must be called before connect or transform; it passes host, port and region to the router
     * and the net config to the data processor.
     */
    override fun init(host: String, port: String, regionId: String, tcpConfig: TcpClientConfig, netConfig: JSONObject) {
        this.routerManager.updateRouter(host, port)
        this.routerManager.updateRegionId(regionId)
        this.tcpConfig = tcpConfig
        this.fixedRoute = tcpConfig.fixed_route
        this.dataProcessor.init(netConfig)
    }

    /**
     * The app key with the region id appended, e.g. appKey "a1" and region "cn" give "a1cn".
     */
    override fun getGwKey(): String {
        return getPackageService().appKey + routerManager.regionId
    }

    override fun getRouterManager(): IRouterManager {
        return routerManager
    }

    override fun getRequester(): IRequestProcessor {
        return requester
    }

    /**
     * Switches region through the router manager and tells the monitor the link is connected once
     * that succeeds.
     */
    override fun chooseRegion(region: String): ITask<Unit> {
        return Tasker.from(routerManager.chooseSpecifyRegion(region))
                .map {
                    monitor?.onConnected()
                    it
                }.toTask()
    }

    /**
     * Chain order: reject an overlapping attempt, reuse or rebuild the client, connect and
     * handshake, retry connect errors, settle the route, then wrap any remaining failure as
     * SG_GATEWAY_DISCONNECT.
     */
    @Synchronized
    override fun connect(): ITask<Unit> {

        return Tasker.empty<Unit>()
                .detect { unit, isRetry ->
                    if (connecting && !isRetry) {
                        // isRetry lets a retry of the same attempt through even though connecting
                        // is still true.
                        throw IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.create(908)
                    }
                    unit
                }
                .runOnSubThread(UIHandler.INSTANCE.sub())
                .hookMap<DcTcpClient> { _, await ->
                    when {
                        // A new client is built when the socket is down, the handshake has not
                        // completed or the route has changed; otherwise IgnoreException skips the
                        // connect and the IgnoreRecoverFunc handler turns it into success.
                        client?.isConnected != true || !connected || routerManager.isRouterChanged -> await.onSuccess(ensureClient())
                        else -> await.onError(IgnoreException())
                    }
                }
                .hookMap<Unit> { tcpClient, await ->

                    connecting = true

                    // Single-shot slot for this attempt's await. Whichever of the two timeouts, a
                    // handshake send failure or the handshake reply takes it first settles the
                    // connect; the others find it empty and return.
                    val holder = AwaitHolder<Unit>()

                    // 连接超时
                    val connectTimeoutTask = ConnectTimeoutTask(holder, tcpClient)
                    // 发送kx交换超时
                    val sendTimeoutTask = SendTimeoutTask(holder, tcpClient)

                    // Filled before the timer and the connect start, so neither finds an empty
                    // holder and returns without settling the await.
                    holder.setAwait(await)

                    // If the socket has not connected within connect_timeout ms,
                    // ConnectTimeoutTask fails the await with 907.
                    ThreadUtils.executeByCachedWithDelay(
                            connectTimeoutTask,
                            tcpConfig.connect_timeout,
                            TimeUnit.MILLISECONDS
                    )

                    tcpClient.connect(object : DcTcpClient.ConnectStatusListener {

                        override fun onConnected() {

                            // The connect timeout has already failed this attempt.
                            if (holder.empty()) {
                                return
                            }

                            // Stops the connect timer, sends the key handshake, then starts the
                            // send timer, which reuses connect_timeout as its delay.
                            connectTimeoutTask.cancel()
                            sendHandshake(tcpClient, holder)
                            ThreadUtils.executeByCachedWithDelay(
                                    sendTimeoutTask,
                                    tcpConfig.connect_timeout,
                                    TimeUnit.MILLISECONDS
                            )
                        }

                        override fun onDisconnected(event: DcTcpClient.DisconnectedEvent) {
                            // A late disconnect of a client that ensureClient has replaced is
                            // not the current link's.
                            if (tcpClient === client) {
                                handleDisconnect(event)
                            }
                        }

                        override fun onResponse(messageBytes: ByteArray?) {

                            if (messageBytes == null) { // 此处不应有数据为空！
                                Agl.e("--- client respond is null ---")
                                return
                            }

                            when {
                                // While the holder is full, a reply is the handshake answer; once
                                // connected, replies are request answers or pushes. A reply that
                                // arrives after a timeout emptied the holder, but before connected
                                // is set, is dropped.
                                !holder.empty() -> {
                                    sendTimeoutTask.cancel()
                                    handleConnectResponse(tcpClient, holder.take()!!, messageBytes)
                                }
                                connected -> handleMessage(messageBytes)
                            }
                        }
                    })

                }
                .retryWhen<Unit> { throwable, retryTime ->
                    if (ConnectException::class.java.isAssignableFrom(throwable.javaClass)
                            && retryTime < tcpConfig.retry_time) {
                        // Only ConnectException and its subclasses are retried, and only while
                        // retryTime is below retry_time; e.g. with retry_time 2, retryTime 1
                        // retries and retryTime 2 passes the error on.
                        return@retryWhen Tasker.success(Unit)
                    } else {
                        return@retryWhen Tasker.error(throwable)
                    }
                }
                .repeatWithReset { v ->
                    if (fixedRoute) {
                        // A pinned route needs no optimizing; the IgnoreException goes to the
                        // IgnoreRecoverFunc handler below, which turns it into success.
                        return@repeatWithReset Tasker.error(
                                IgnoreException()
                        )
                    } else {
                        // Without a pinned route, the router picks the best region. Success pins
                        // the route by setting fixedRoute; failure disconnects the client and
                        // passes the error on.
                        return@repeatWithReset Tasker.from<RouteItemData>(routerManager.optimizeRegion())
                                .map<Unit> {
                                    fixedRoute = true
                                    Unit
                                }
                                .doOnError {
                                    client?.disconnect()
                                    return@doOnError Tasker.error<Unit>(it)
                                }
                                .toTask()
                    }
                }
                .doOnError<IgnoreException>(IgnoreException::class.java, IgnoreRecoverFunc)
                .doOnError {
                    // Clears connecting on any failure, then rewraps the error as
                    // SG_GATEWAY_DISCONNECT with the code from a GatewayEx, ConnectException or
                    // RouterException; any other error gives a null code.
                    connecting = false
                    Agl.logCode(ExHandleUtils.exMsg(it))
                    var code: Int? = null
                    when (it) {
                        is IGatewayService.GatewayEx -> code = it.pluginCode
                        is ConnectException -> code = it.code
                        is RouterException -> code = it.code
                        else -> {
                        }
                    }

                    return@doOnError Tasker.error<Unit>(IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.create(code))
                }
                .map {
                    // The success path also clears connecting, so the next connect() is accepted.
                    connecting = false
                    Unit
                }
                .toTask()
    }

    /**
     * 处理消息
     */
    private fun handleMessage(messageBytes: ByteArray) {
        // One-way messages are server pushes. The rest answer a request stored by transform under
        // its id; if a timeout or disconnect has already taken that await, takeAwait returns null
        // and the reply is dropped.
        val message = MessageProtos.Message.parseFrom(messageBytes)
        if (message.isOneway) {
            getPushService()?.handlePushRespond(message)
        } else {
            val await = takeAwait(message.id)
            await?.onSuccess(message)
        }
    }

    private fun sendHandshake(
            tcpClient: DcTcpClient,
            holder: AwaitHolder<Unit>
    ) {

        // The handshake uses fixed id 1 with no compression or data handling. It carries the
        // client public key and the plain app key, not the region-qualified getGwKey.
        val message = MessageProtos.Message.newBuilder()
                .setId(1)
                .setType(MessageProtos.MessageType.REQ)
                .setCompress(MessageProtos.CompressType.NONE_COMPRESS)
                .setDatahandle(MessageProtos.DataHandleType.NONE_HANDLE)
                .putMetadata("Gw-Cpub", dataProcessor.genCPub())
                .putMetadata("Gw-Key", getPackageService().appKey)
                .build()

        Agl.d {
            Tuple2("host:%s\nport:%s\n" + message.toString(), arrayOf(routerManager.host, routerManager.port))
        }

        // A send failure disconnects and fails the connect await at once, before the send timer is
        // even started.
        try {
            tcpClient.send(message.toByteArray())
        } catch (e: Exception) {
            tcpClient.disconnect()
            holder.take()?.onError(e)
        }
    }

    /**
     * 处理连接后收到的数据
     */
    private fun handleConnectResponse(
            tcpClient: DcTcpClient,
            await: IAwait<Unit>, messageBytes: ByteArray) {

        // connected is set only after setupSPub returns. Any exception here, a reply that does not
        // parse too, disconnects and fails the connect await.
        try {
            val message = MessageProtos.Message.parseFrom(messageBytes)
            // The server public key arrives in the Gw-Spub metadata entry and is handed to the
            // data processor.
            val sPub = message.metadataMap["Gw-Spub"]
            dataProcessor.setupSPub(sPub)

            Agl.lm("\u002d\u002d\u7f51\u7edc\u002d\u002d\u8fde\u63a5\u002d\u002d\u6210\u529f\u002d\u002d")

            connected = true
            routerManager.connected()

            await.onSuccess(Unit)
        } catch (e: Exception) {
            tcpClient.disconnect()
            await.onError(e)
        }
    }

    /**
     * take() returns the await and clears it in one step, so only the first caller gets it;
     * empty() tells later callbacks that the connect is already settled.
     */
    internal class AwaitHolder<T> {
        private var await: IAwait<T>? = null
        fun setAwait(await: IAwait<T>) {
            this.await = await
        }

        fun take(): IAwait<T>? {
            val current = await
            await = null
            return current
        }

        fun empty() = await == null
    }

    /**
     * Releases the data processor's encryption reference when this connector is garbage collected.
     */
    protected fun finalize() {
        Agl.d("finalize tcp connector obj: " + this.hashCode())
        dataProcessor.releaseEncryptRefer()
    }

    /**
     * Every disconnect of the current client fails all pending requests with 911. The monitor is
     * notified here only for non-manual disconnects.
     */
    private fun handleDisconnect(event: DcTcpClient.DisconnectedEvent) {
        // Cleared first, so onResponse stops routing replies to handleMessage.
        connected = false
        failPendingAwaits()
        if (event.isManualDisconnect) {
            Agl.lm("\u002d\u002d\u624b\u52a8\u002d\u002d\u65ad\u5f00\u002d\u002dTCP\u002d\u002d: %s", event.reason)
        } else {
            monitor?.onDisconnected()
            Agl.lm("\u002d\u002d\u7f51\u5173\u002d\u002d\u65ad\u5f00\u002d\u002dTCP\u002d\u002d: %s", event.reason)
        }
    }

    /**
     * Disconnects the current client, if there is one, and notifies the monitor regardless.
     */
    override fun disConnect() {
        client?.disconnect()
        monitor?.onDisconnected()
    }

    override fun registerMonitor(monitor: ITcpMonitor) {
        this.monitor = monitor
    }

    override fun removeMonitor() {
        this.monitor = null
    }

    /**
     * Runs connect and reports the outcome to the monitor: onConnected on success, onDisconnected
     * on failure, with the error passed on.
     */
    override fun start(): ITask<Unit> {
        return Tasker.from<Unit>(connect())
                .map<Unit> { monitor?.onConnected() }
                .doOnError {
                    monitor?.onDisconnected()
                    Tasker.error<Unit>(it)
                }
                .toTask()
    }

    /**
     * Resolves the host name to an IP string; lookup errors are printed and not rethrown.
     */
    private fun resolveHost(host: String): String {
        return try {
            val address = InetAddress.getByName(host)
            address.hostAddress
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Disconnects any previous client before building a new one from the router's current host and
     * port. The socket connect timeout is fixed at 6000 ms, and heartbeat data and checking are
     * set only when keep_connection is true.
     */
    private fun ensureClient(): DcTcpClient {
        if (client != null) {
            client!!.disconnect()
        }

        val clientBuilder = DcTcpClient.DcClientBuilder(resolveHost(routerManager.host), routerManager.port)
                .setConnectTimeout(6000)
                .setBytesThatIndicateDataLength(tcpConfig.bytesOfLength)
                .setMagicNumber(tcpConfig.header)
                .setHeartbeatInterval(tcpConfig.heart_beat_interval)

        if (tcpConfig.keep_connection) {
            clientBuilder.setHeartbeatData(tcpConfig.heartBeatBytes, HeartbeatCheckerImpl)
        }

        client = clientBuilder.build()

        Agl.d("prepare connect to: \n\t ip = " + routerManager.host + "\n\t port = " + routerManager.port)

        return client!!
    }

    /**
     * The gate runs first. A fully connected link sends at once, and a direct, unpinned link
     * carries only the region-route request. Otherwise an uninitialized package fails with 999, an
     * unpinned route fails with 913 for anything but the region-route request, and whatever
     * remains reconnects before sending.
     */
    override fun transform(ctx: NetEntireContext): ITask<MessageProtos.Message> {
        return Tasker.from { -> when {
            // 已连接可直接发送数据
            isConnectedNow() -> Tasker.success(Unit)

            // 路由是否为优选路由的判断逻辑
            isDirectConnectedNow() && (ctx.reqInfo.servicePath == "approute" && ctx.reqInfo.httpPath == "GetRegionRoute") -> Tasker.success(Unit)

            !getPackageInnerService().isInitialized && !(ctx.reqInfo.servicePath == "approute" && ctx.reqInfo.httpPath == "GetRegionRoute") ->
                    throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(999)
            !fixedRoute && !(ctx.reqInfo.servicePath == "approute" && ctx.reqInfo.httpPath == "GetRegionRoute") ->
                    throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(913)

            else -> // 否则重连
                connect()
        }
        }
                .map<Unit> {
                    // An empty body skips compression and encryption.
                    if (EmptyUtil.isEmpty(ctx.reqInfo.data)) {
                        return@map Unit
                    }
                    /*****************************
                     * 数据前置处理
                     ******************************/
                    ctx.reqInfo.data = dataProcessor.compress(ctx.reqInfo.compressMethod, ctx.reqInfo.data)
                    // Compression runs before encryption, so the encrypted bytes are the
                    // compressed data.
                    ctx.reqInfo.data = dataProcessor.encrypt(ctx.reqInfo.dataHandleType, ctx.reqInfo.data)
                    Unit
                }
                .map<MessageProtos.Message> {
                    /******************************
                     * message包构造
                     ********************************/
                    if (!ctx.reqInfo.header.containsKey("Gw-Key")) {
                        // A caller-supplied Gw-Key header is kept; only a missing one is filled
                        // from getGwKey.
                        ctx.reqInfo.header.put("Gw-Key", getGwKey())
                    }

                    Agl.d { Tuple2("(checkRequest) %s", arrayOf(ctx.toJsonString())) }

                    val builder = MessageProtos.Message.newBuilder()
                            .setType(MessageProtos.MessageType.REQ)
                            .setId(ctx.uniqueKey)
                            .setServiceMethod(ctx.reqInfo.method)
                            .setCompress(ctx.reqInfo.compressMethod)
                            .setDatahandle(ctx.reqInfo.dataHandleType)
                            .setServicePath(ctx.reqInfo.servicePath)
                            .setIsOneway(ctx.reqInfo.isOneWay)
                            .putAllMetadata(ctx.reqInfo.header)
                            .setBody(ByteString.copyFrom(ctx.reqInfo.data))

                    // Http-Path metadata is added only when the request has a path.
                    if (!TextUtils.isEmpty(ctx.reqInfo.httpPath)) {
                        builder.putMetadata("Http-Path", ctx.reqInfo.httpPath)
                    }

                    builder.build()
                }
                .hookMap<MessageProtos.Message> { message, await ->

                    val timeoutTask = object : ThreadUtils.SimpleTask<Any>() {
                        override fun exec() {
                            // Fails with 905 only if the await is still stored; if the reply came
                            // first, takeAwait returns null and nothing happens.
                            takeAwait(ctx.uniqueKey)
                                    ?.onError(IGatewayService.GatewayExFactory.SG_GATEWAY_REQUEST_ERROR.create(905))
                        }
                    }

                    // oneway 不回复，然后直接返回
                    if (ctx.reqInfo.isOneWay) {
                        // One-way requests get no reply, so the await is settled at once with an
                        // empty one-way message, and nothing is stored or timed.
                        await.onSuccess(MessageProtos.Message.newBuilder().setIsOneway(true).build())
                    } else {
                        /**********************
                         * 记录待请求信息
                         *****************************/
                        ThreadUtils.executeBySingleWithDelay(timeoutTask, tcpConfig.request_timeout,
                                TimeUnit.MILLISECONDS)
                        // Stored under uniqueKey, the same value set as the message id, which
                        // handleMessage matches against the reply's id.
                        putAwait(ctx.uniqueKey, await)
                    }
                    // A cancelled send fails the stored await with 906; as with the timeout,
                    // nothing happens if the await was already taken.
                    client?.send(message.toByteArray(), object : TcpSendStatusAdapter() {

                        override fun onSendCancel() {
                            takeAwait(ctx.uniqueKey)?.onError(
                                    IGatewayService.GatewayExFactory.SG_GATEWAY_REQUEST_ERROR.create(906)
                            )
                        }
                    })
                }
                .toTask()
    }

    /**
     * Both accessors lock the connector, so the reply, timeout, cancel and disconnect paths cannot
     * take the same await twice.
     */
    @Synchronized private fun putAwait(id: Int, await: IAwait<MessageProtos.Message>) {
        awaits.put(id, await)
    }

    /**
     * Removes as it reads, so each await is returned at most once; an unknown id gives null.
     */
    @Synchronized private fun takeAwait(id: Int): IAwait<MessageProtos.Message>? {
        val await = awaits.get(id)
        awaits.remove(id)
        return await
    }

    /**
     * 失败剩余的请求
     */
    private fun failPendingAwaits() {
        synchronized(this) {
            // Always takes index 0, because each take removes that entry, and the count is fixed
            // before the loop; e.g. three pending awaits make three passes that empty the array.
            for (i in 0 until awaits.size()) {
                val await = takeAwait(awaits.keyAt(0))
                await?.onError(
                        IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.create(911)
                )
            }
        }
    }

    private fun getPushService(): IPushInnerService? {
        // Looked up on first use and cached; a null result is looked up again on the next call.
        if (pushService == null) {
            pushService = ServiceFinderProxy.findService(IPushInnerService::class.java)
        }
        return pushService
    }

    private fun getPackageService(): IPackageService {
        // Cached the same way; !! throws NullPointerException if the service is not found.
        if (packageService == null) {
            packageService = ServiceFinderProxy.findService(IPackageService::class.java)
        }
        return packageService!!
    }

    private fun getPackageInnerService(): IPackageInnerService {
        if (packageInnerService == null) {
            packageInnerService = ServiceFinderProxy.findService(IPackageInnerService::class.java)
        }
        return packageInnerService!!
    }

    private var pushService: IPushInnerService? = null
    private var packageService: IPackageService? = null
    private var packageInnerService: IPackageInnerService? = null

    /**
     * Fully connected means the socket is up, the handshake is done and the route is pinned.
     */
    override fun isConnectedNow(): Boolean {
        return client?.isConnected == true && connected && fixedRoute
    }

    /**
     * Connected but not yet pinned to a route; in this state transform allows only the
     * region-route request.
     */
    private fun isDirectConnectedNow(): Boolean {
        return client?.isConnected == true && connected && !fixedRoute
    }

    override fun getDataProcessor(): IDataProcessor {
        return dataProcessor
    }
}
