// Stands in for the game's gateway server: a plain TCP server on 127.0.0.1 that speaks the gateway
// protocol (MessageProtos frames, the client's framing, the ECDH handshake, compressed and encrypted
// bodies) and answers each request through a handler registered for its path.
package com.dc.stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dianchu.chaosgateway.MessageProtos;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStream;
import com.google.protobuf.ByteString;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Usage: {@code new GatewayServerStub(port).start()} (port 0 takes a free one, see getPort()), then
 * point plugin_gateway.net_config's host and port at getHost()/getPort().
 * <p>
 * Per connection: a frame with Gw-Cpub is the handshake (answered with Gw-Spub, the ECDH key
 * exchange of the SDK's CryptoProcessor, and Gw-Code 1); a heartbeat frame is answered with a
 * heartbeat; any other frame is a request: its body is decrypted (datahandle) and decompressed
 * (compress), kept in getReceived(), and handed to the handler of its path ("servicePath/Http-Path",
 * else "servicePath"). The reply carries the request's id, the handler's Gw-Code and its body,
 * compressed and encrypted as the request was. Oneway requests get no reply. A path without a
 * handler is answered with CODE_NO_HANDLER; a handler that throws with CODE_SERVER_ERROR.
 * <p>
 * Built in: approute/GetRegionRoute (the regions of setRegions(), every route pointing back at this
 * server), approute/GetClientRetailInfo (what the request carried) and the push plugin's channel
 * (pushChannels, see PushChannelStub).
 */
public class GatewayServerStub implements Closeable {

    public static final String HOST = "127.0.0.1";
    /* the framing of TcpClientConfig's defaults */
    public static final String DEFAULT_MAGIC = "DCGW";
    public static final int DEFAULT_LENGTH_BYTES = 4;

    public static final int CODE_OK = 1;
    public static final int CODE_BAD_REQUEST = 204400;
    public static final int CODE_NO_HANDLER = 204404;
    public static final int CODE_SERVER_ERROR = 204500;

    /** Answers one request; returning null sends no reply. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private final int requestedPort;
    private final byte[] magic;
    private final int lengthBytes;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** The ad-trace service's paths (adtrace.v2/custom_event, ...). */
    public final AdTraceHandler adTrace = new AdTraceHandler(this);
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Object receivedLock = new Object();
    private volatile List<Region> regions = Arrays.asList(new Region("Asia", "1"), new Region("Europe", "2"));
    private volatile int handshakes;
    private ServerSocket serverSocket;
    /** The push plugin's channels (see PushChannelStub). */
    public final PushChannelStub pushChannels = new PushChannelStub();
    /** The pay centers' orders (see PayCenterStub). */
    public final PayCenterStub payCenter = new PayCenterStub(this);
    /** The backend log service "sdkerr" (see SdkErrHandler). */
    public final SdkErrHandler sdkErr = new SdkErrHandler(this);

    public GatewayServerStub(int port) {
        this(port, DEFAULT_MAGIC, DEFAULT_LENGTH_BYTES);
    }

    public GatewayServerStub(int port, String magic, int lengthBytes) {
        this.requestedPort = port;
        this.magic = magic == null ? new byte[0] : magic.getBytes(StandardCharsets.UTF_8);
        this.lengthBytes = lengthBytes;
        handlers.put("approute/GetRegionRoute", this::regionRoute);
        handlers.put("approute/GetClientRetailInfo", this::clientRetailInfo);
        handlers.put("usercenter", new UserCenterHandler());
        handlers.put(PushChannelStub.PATH, pushChannels);
    }

    public synchronized GatewayServerStub start() throws IOException {
        if (serverSocket != null) {
            return this;
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), requestedPort));
        Thread acceptor = new Thread(this::acceptLoop, "GatewayServerStub-accept-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public String getHost() {
        return HOST;
    }

    public int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    /** Stops listening and drops every link. */
    @Override
    public synchronized void close() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
        dropConnections();
    }

    // ---------------------------------------------------------------- handlers

    /** path: "servicePath/httpPath", or "servicePath" for every request of that service. */
    public void setHandler(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public void removeHandler(String path) {
        handlers.remove(path);
    }

    /** The regions GetRegionRoute serves; the first is the default and the guide region. */
    public void setRegions(List<Region> regions) {
        this.regions = new ArrayList<>(regions);
    }

    public List<Region> getRegions() {
        return regions;
    }

    // ---------------------------------------------------------------- what it got

    /** Every request so far (not handshakes or heartbeats), in order of arrival. */
    public List<Request> getReceived() {
        return new ArrayList<>(received);
    }

    public List<Request> getReceived(String path) {
        List<Request> result = new ArrayList<>();
        for (Request request : received) {
            if (request.matches(path)) {
                result.add(request);
            }
        }
        return result;
    }

    public void clearReceived() {
        received.clear();
    }

    /** The first request so far of that path, waiting for it up to timeoutMs; null if none came. */
    public Request awaitRequest(String path, long timeoutMs) throws InterruptedException {
        return awaitRequest(r -> r.matches(path), timeoutMs);
    }

    public Request awaitRequest(Predicate<Request> filter, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (receivedLock) {
            while (true) {
                for (Request request : received) {
                    if (filter.test(request)) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                receivedLock.wait(left);
            }
        }
    }

    public int getHandshakeCount() {
        return handshakes;
    }

    /** The open links. */
    public List<Connection> getConnections() {
        List<Connection> result = new ArrayList<>();
        for (Connection connection : connections) {
            if (!connection.isClosed()) {
                result.add(connection);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- pushing and dropping

    /** Sends a oneway frame to every link that has done its handshake; gives how many got it. */
    public int push(Map<String, String> metadata, String body,
                    MessageProtos.CompressType compress, MessageProtos.DataHandleType dataHandle) {
        int count = 0;
        for (Connection connection : getConnections()) {
            if (connection.key != null) {
                try {
                    connection.push(metadata, body, compress, dataHandle);
                    count++;
                } catch (Exception ignored) {
                }
            }
        }
        return count;
    }

    /** Closes every link from the server's side. */
    public void dropConnections() {
        for (Connection connection : connections) {
            connection.close();
        }
    }

    // ---------------------------------------------------------------- built-in paths

    private Reply regionRoute(Request request) {
        JSONArray routes = new JSONArray();
        for (Region region : regions) {
            JSONObject route = new JSONObject();
            route.put("Region", region.name);
            route.put("LogicalRegionId", region.id);
            route.put("Ip", Collections.singletonList(HOST));
            route.put("Port", String.valueOf(getPort()));
            route.put("Url", Collections.singletonList(HOST + ":" + getPort()));
            routes.add(route);
        }
        JSONObject data = new JSONObject();
        String first = regions.isEmpty() ? "" : regions.get(0).name;
        data.put("Region", first);
        data.put("Guide", first);
        data.put("RouteList", routes);
        return Reply.ok(result(data));
    }

    /** Tells the client what it sent: its Gw-Key, the region that key names and its address. */
    private Reply clientRetailInfo(Request request) {
        String gwKey = request.getMetadata().getOrDefault("Gw-Key", "");
        JSONObject data = new JSONObject();
        data.put("GwKey", gwKey);
        data.put("AppKey", gwKey);
        data.put("LogicalRegionId", "");
        data.put("Region", "");
        for (Region region : regions) {
            if (!region.id.isEmpty() && gwKey.endsWith(region.id)) {
                data.put("AppKey", gwKey.substring(0, gwKey.length() - region.id.length()));
                data.put("LogicalRegionId", region.id);
                data.put("Region", region.name);
                break;
            }
        }
        data.put("ClientIp", request.getConnection().getRemoteAddress());
        return Reply.ok(result(data));
    }

    /** The common reply body of the app's services: {"Code":0,"Info":"","Data":data}. */
    public static String result(Object data) {
        JSONObject body = new JSONObject();
        body.put("Code", 0);
        body.put("Info", "");
        body.put("Data", data);
        return body.toJSONString();
    }

    // ---------------------------------------------------------------- links

    private void acceptLoop() {
        ServerSocket server = serverSocket;
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Connection connection = new Connection(socket);
                connections.add(connection);
                Thread reader = new Thread(connection::readLoop, "GatewayServerStub-link-" + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void onRequest(Connection connection, MessageProtos.Message message) {
        Request request;
        try {
            byte[] body = message.getBody().toByteArray();
            if (body.length > 0) {
                body = decompress(message.getCompress(), decrypt(message.getDatahandle(), connection.key, body));
            }
            request = new Request(connection, message, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            if (!message.getIsOneway()) {
                connection.reply(message, new Reply(CODE_BAD_REQUEST, "bad body: " + e));
            }
            return;
        }
        synchronized (receivedLock) {
            received.add(request);
            receivedLock.notifyAll();
        }
        Handler handler = handlers.get(request.getPath());
        if (handler == null) {
            handler = handlers.get(request.getServicePath());
        }
        Reply reply;
        if (handler == null) {
            reply = new Reply(CODE_NO_HANDLER, "no handler for " + request.getPath());
        } else {
            try {
                reply = handler.handle(request);
            } catch (Exception e) {
                reply = new Reply(CODE_SERVER_ERROR, String.valueOf(e));
            }
        }
        if (reply != null && !message.getIsOneway()) {
            connection.reply(message, reply);
        }
    }

    /** One client's link. */
    public class Connection {
        private final Socket socket;
        private final Object writeLock = new Object();
        private volatile byte[] key;
        private volatile String gwKey;

        Connection(Socket socket) {
            this.socket = socket;
        }

        /** The Gw-Key of its handshake. */
        public String getGwKey() {
            return gwKey;
        }

        public String getRemoteAddress() {
            return socket.getInetAddress().getHostAddress();
        }

        public boolean isClosed() {
            return socket.isClosed();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** Sends a oneway frame (a push), its body compressed and encrypted as given. */
        public void push(Map<String, String> metadata, String body,
                         MessageProtos.CompressType compress, MessageProtos.DataHandleType dataHandle) throws Exception {
            MessageProtos.Message.Builder builder = MessageProtos.Message.newBuilder()
                    .setType(MessageProtos.MessageType.RES)
                    .setIsOneway(true)
                    .setCompress(compress)
                    .setDatahandle(dataHandle);
            if (metadata != null) {
                builder.putAllMetadata(metadata);
            }
            if (body != null && !body.isEmpty()) {
                builder.setBody(ByteString.copyFrom(
                        encrypt(dataHandle, key, compress(compress, body.getBytes(StandardCharsets.UTF_8)))));
            }
            send(builder.build());
        }

        /** Sends a frame as it is. */
        public void send(MessageProtos.Message message) throws IOException {
            byte[] payload = message.toByteArray();
            byte[] frame = new byte[magic.length + lengthBytes + payload.length];
            System.arraycopy(magic, 0, frame, 0, magic.length);
            long length = payload.length;
            for (int i = lengthBytes - 1; i >= 0; i--) {
                frame[magic.length + i] = (byte) length;
                length >>>= 8;
            }
            System.arraycopy(payload, 0, frame, magic.length + lengthBytes, payload.length);
            synchronized (writeLock) {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            }
        }

        void reply(MessageProtos.Message request, Reply reply) {
            try {
                MessageProtos.Message.Builder builder = MessageProtos.Message.newBuilder()
                        .setId(request.getId())
                        .setType(MessageProtos.MessageType.RES)
                        .setServicePath(request.getServicePath())
                        .setServiceMethod(request.getServiceMethod())
                        .setCompress(request.getCompress())
                        .setDatahandle(request.getDatahandle())
                        .putAllMetadata(reply.metadata)
                        .putMetadata("Gw-Code", String.valueOf(reply.code));
                if (reply.body != null && !reply.body.isEmpty()) {
                    byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
                    builder.setBody(ByteString.copyFrom(
                            encrypt(request.getDatahandle(), key, compress(request.getCompress(), body))));
                }
                send(builder.build());
            } catch (Exception e) {
                close();
            }
        }

        private void readLoop() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    MessageProtos.Message message = MessageProtos.Message.parseFrom(readFrame(in));
                    if (message.getIsHeartbeat()) {
                        send(MessageProtos.Message.newBuilder().setIsHeartbeat(true).build());
                    } else if (message.containsMetadata("Gw-Cpub")) {
                        handshake(message);
                    } else {
                        onRequest(this, message);
                    }
                }
            } catch (Exception e) {
                // link closed or broken
            } finally {
                close();
                connections.remove(this);
            }
        }

        private byte[] readFrame(DataInputStream in) throws IOException {
            if (magic.length > 0) {
                byte[] head = new byte[magic.length];
                in.readFully(head);
                if (!Arrays.equals(head, magic)) {
                    throw new IOException("bad magic header");
                }
            }
            long length = 0;
            for (int i = 0; i < lengthBytes; i++) {
                length = (length << 8) | in.readUnsignedByte();
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            return payload;
        }

        /** ECDH on the client's curve; the link's key is SHA-256 of the shared secret. */
        private void handshake(MessageProtos.Message message) throws IOException {
            Map<String, String> metadata = new HashMap<>();
            int code = CODE_OK;
            try {
                PublicKey clientKey = KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(message.getMetadataOrThrow("Gw-Cpub"))));
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(((ECPublicKey) clientKey).getParams());
                KeyPair pair = generator.generateKeyPair();
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(pair.getPrivate());
                agreement.doPhase(clientKey, true);
                key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
                gwKey = message.getMetadataOrDefault("Gw-Key", "");
                metadata.put("Gw-Spub", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
                handshakes++;
            } catch (Exception e) {
                code = CODE_BAD_REQUEST;
            }
            metadata.put("Gw-Code", String.valueOf(code));
            send(MessageProtos.Message.newBuilder()
                    .setId(message.getId())
                    .setType(MessageProtos.MessageType.RES)
                    .putAllMetadata(metadata)
                    .build());
        }
    }

    // ---------------------------------------------------------------- body handling

    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] decrypt(MessageProtos.DataHandleType type, byte[] key, byte[] data) throws GeneralSecurityException {
        switch (type) {
            case NONE_HANDLE:
                return data;
            case AES_HANDLE:
                if (key == null) {
                    throw new GeneralSecurityException("no handshake");
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
                return cipher.doFinal(data, 12, data.length - 12);
            default:
                throw new GeneralSecurityException("unknown datahandle " + type);
        }
    }

    static byte[] encrypt(MessageProtos.DataHandleType type, byte[] key, byte[] data) throws GeneralSecurityException {
        switch (type) {
            case NONE_HANDLE:
                return data;
            case AES_HANDLE:
                if (key == null) {
                    throw new GeneralSecurityException("no handshake");
                }
                byte[] iv = new byte[12];
                RANDOM.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(data);
                byte[] out = new byte[12 + sealed.length];
                System.arraycopy(iv, 0, out, 0, 12);
                System.arraycopy(sealed, 0, out, 12, sealed.length);
                return out;
            default:
                throw new GeneralSecurityException("unknown datahandle " + type);
        }
    }

    static byte[] decompress(MessageProtos.CompressType type, byte[] data) throws IOException {
        switch (type) {
            case NONE_COMPRESS:
                return data;
            case GZIP:
                return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            case ZSTD:
                return readAll(new ZstdInputStream(new ByteArrayInputStream(data)));
            default:
                throw new IOException("unknown compress " + type);
        }
    }

    static byte[] compress(MessageProtos.CompressType type, byte[] data) throws IOException {
        switch (type) {
            case NONE_COMPRESS:
                return data;
            case GZIP:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(data);
                }
                return out.toByteArray();
            case ZSTD:
                return Zstd.compress(data);
            default:
                throw new IOException("unknown compress " + type);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- values

    /** A region of the route data: its name and logical region id. */
    public static class Region {
        public final String name;
        public final String id;

        public Region(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    /** What a handler answers: a Gw-Code, a plain body and extra headers. */
    public static class Reply {
        public final int code;
        public final String body;
        public final Map<String, String> metadata = new HashMap<>();

        public Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public static Reply ok(String body) {
            return new Reply(CODE_OK, body);
        }

        public Reply header(String name, String value) {
            metadata.put(name, value);
            return this;
        }
    }

    /** A request as it arrived, with its body decrypted and decompressed. */
    public static class Request {
        private final Connection connection;
        private final MessageProtos.Message message;
        private final String body;

        Request(Connection connection, MessageProtos.Message message, String body) {
            this.connection = connection;
            this.message = message;
            this.body = body;
        }

        public Connection getConnection() {
            return connection;
        }

        /** The frame as it came, body still compressed and encrypted. */
        public MessageProtos.Message getMessage() {
            return message;
        }

        public String getServicePath() {
            return message.getServicePath();
        }

        public String getHttpPath() {
            return message.getMetadataOrDefault("Http-Path", "");
        }

        public String getMethod() {
            return message.getServiceMethod();
        }

        /** "servicePath/httpPath", or "servicePath" when there is no Http-Path. */
        public String getPath() {
            String httpPath = getHttpPath();
            return httpPath.isEmpty() ? getServicePath() : getServicePath() + "/" + httpPath;
        }

        boolean matches(String path) {
            return path.equals(getPath()) || path.equals(getServicePath());
        }

        public Map<String, String> getMetadata() {
            return message.getMetadataMap();
        }

        public String getHeader(String name) {
            return message.getMetadataOrDefault(name, null);
        }

        public boolean isOneway() {
            return message.getIsOneway();
        }

        public MessageProtos.CompressType getCompress() {
            return message.getCompress();
        }

        public MessageProtos.DataHandleType getDataHandle() {
            return message.getDatahandle();
        }

        /** The plain body. */
        public String getBody() {
            return body;
        }

        /** The plain body as JSON; null when it is not a JSON object. */
        public JSONObject getBodyJson() {
            try {
                return JSONObject.parseObject(body);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
