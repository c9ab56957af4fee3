// Stands in for the vilyever SocketClient library's DcTcpClient (the SDK's TCP client), written from
// what gateway/ calls: a plain java.net.Socket client with length-prefixed frames and heartbeats.
package com.vilyever.socketclient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One frame on the wire: the magic header's bytes, the payload length as an unsigned big-endian
 * number of bytesThatIndicateDataLength bytes, then the payload.
 * <p>
 * connect() opens the socket on a thread of its own, which then reads frames: each frame goes to
 * ConnectStatusListener.onResponse, except those the heartbeat checker recognises. When the link
 * ends (refused, dropped, bad frame, heartbeat silence or disconnect()) onDisconnected is called
 * once for that connect.
 */
public class DcTcpClient {

    private final String host;
    private final int port;
    private final int connectTimeout;
    private final int lengthBytes;
    private final byte[] magic;
    private final long heartbeatInterval;
    private final byte[] heartbeatData;
    private final HeartbeatChecker heartbeatChecker;

    private final Object writeLock = new Object();
    private volatile Socket socket;
    private volatile boolean connected;
    private volatile boolean manualDisconnect;
    private volatile String disconnectReason;
    private volatile long lastReceived;
    private ScheduledExecutorService heartbeatTimer;

    private DcTcpClient(DcClientBuilder builder) {
        this.host = builder.host;
        this.port = Integer.parseInt(builder.port.trim());
        this.connectTimeout = builder.connectTimeout;
        this.lengthBytes = builder.bytesThatIndicateDataLength;
        this.magic = builder.magicNumber == null ? new byte[0] : builder.magicNumber.getBytes(StandardCharsets.UTF_8);
        this.heartbeatInterval = builder.heartbeatInterval;
        this.heartbeatData = builder.heartbeatData;
        this.heartbeatChecker = builder.heartbeatChecker;
    }

    /**
     * Opens the link in the background. A call while a link is open or opening does nothing.
     */
    public synchronized void connect(ConnectStatusListener listener) {
        if (socket != null) {
            return;
        }
        final Socket s = new Socket();
        socket = s;
        manualDisconnect = false;
        disconnectReason = null;
        Thread thread = new Thread(() -> run(s, listener), "DcTcpClient-" + host + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void run(Socket s, ConnectStatusListener listener) {
        try {
            s.connect(new InetSocketAddress(host, port), connectTimeout);
            s.setTcpNoDelay(true);
            if (manualDisconnect) {
                throw new IOException("disconnected while connecting");
            }
            connected = true;
            lastReceived = System.currentTimeMillis();
            startHeartbeat(s);
            listener.onConnected();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                byte[] frame = readFrame(in);
                lastReceived = System.currentTimeMillis();
                if (heartbeatChecker != null && heartbeatChecker.check(frame)) {
                    continue;
                }
                listener.onResponse(frame);
            }
        } catch (Exception e) {
            if (disconnectReason == null) {
                disconnectReason = e.toString();
            }
        } finally {
            synchronized (this) {
                connected = false;
                stopHeartbeat();
                close(s);
                if (socket == s) {
                    socket = null;
                }
            }
            listener.onDisconnected(new DisconnectedEvent(manualDisconnect, disconnectReason));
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
        if (length > Integer.MAX_VALUE) {
            throw new IOException("frame too long: " + length);
        }
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        return payload;
    }

    private byte[] frame(byte[] payload) {
        byte[] out = new byte[magic.length + lengthBytes + payload.length];
        System.arraycopy(magic, 0, out, 0, magic.length);
        long length = payload.length;
        for (int i = lengthBytes - 1; i >= 0; i--) {
            out[magic.length + i] = (byte) length;
            length >>>= 8;
        }
        System.arraycopy(payload, 0, out, magic.length + lengthBytes, payload.length);
        return out;
    }

    /**
     * Sends one frame on the calling thread; throws if there is no link or the write fails (the
     * link is then closed).
     */
    public void send(byte[] data) {
        Socket s = socket;
        if (s == null || !connected) {
            throw new IllegalStateException("not connected");
        }
        try {
            synchronized (writeLock) {
                OutputStream out = s.getOutputStream();
                out.write(frame(data));
                out.flush();
            }
        } catch (IOException e) {
            disconnectReason = "send failed: " + e;
            close(s);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one frame and reports it to the listener: begin and end, or cancel when there is no
     * link or the write fails.
     */
    public void send(byte[] data, SendStatusListener listener) {
        if (!isConnected()) {
            listener.onSendCancel();
            return;
        }
        listener.onSendBegin();
        try {
            send(data);
        } catch (IllegalStateException e) {
            listener.onSendCancel();
            return;
        }
        listener.onSendEnd();
    }

    /**
     * Closes the link; the listener hears onDisconnected with isManualDisconnect true.
     */
    public void disconnect() {
        Socket s = socket;
        if (s == null) {
            return;
        }
        manualDisconnect = true;
        if (disconnectReason == null) {
            disconnectReason = "manual disconnect";
        }
        close(s);
    }

    public boolean isConnected() {
        Socket s = socket;
        return connected && s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Sends the heartbeat data every heartbeatInterval ms; a link that brings nothing back for
     * three intervals is closed.
     */
    private void startHeartbeat(Socket s) {
        if (heartbeatData == null || heartbeatInterval <= 0) {
            return;
        }
        heartbeatTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DcTcpClient-heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeatTimer.scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() - lastReceived > 3 * heartbeatInterval) {
                disconnectReason = "heartbeat timeout";
                close(s);
                return;
            }
            try {
                send(heartbeatData);
            } catch (Exception ignored) {
            }
        }, heartbeatInterval, heartbeatInterval, TimeUnit.MILLISECONDS);
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.shutdownNow();
            heartbeatTimer = null;
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    public static class DcClientBuilder {
        private final String host;
        private final String port;
        private int connectTimeout = 15000;
        private int bytesThatIndicateDataLength = 4;
        private String magicNumber;
        private long heartbeatInterval;
        private byte[] heartbeatData;
        private HeartbeatChecker heartbeatChecker;

        public DcClientBuilder(String host, String port) {
            this.host = host;
            this.port = port;
        }

        public DcClientBuilder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Bytes of the length field in front of each payload (1 to 8).
         */
        public DcClientBuilder setBytesThatIndicateDataLength(int bytes) {
            this.bytesThatIndicateDataLength = bytes;
            return this;
        }

        /**
         * The header that starts every frame (its UTF-8 bytes); empty or null for none.
         */
        public DcClientBuilder setMagicNumber(String magicNumber) {
            this.magicNumber = magicNumber;
            return this;
        }

        public DcClientBuilder setHeartbeatInterval(long heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
            return this;
        }

        /**
         * Heartbeat frames to send, and the checker that tells the replies apart from other frames.
         */
        public DcClientBuilder setHeartbeatData(byte[] heartbeatData, HeartbeatChecker checker) {
            this.heartbeatData = heartbeatData;
            this.heartbeatChecker = checker;
            return this;
        }

        public DcTcpClient build() {
            return new DcTcpClient(this);
        }
    }

    public interface ConnectStatusListener {
        void onConnected();

        /**
         * One frame's payload.
         */
        void onResponse(byte[] messageBytes);

        void onDisconnected(DisconnectedEvent event);
    }

    public interface HeartbeatChecker {
        /**
         * True if the frame is a heartbeat reply (it is then not passed on).
         */
        boolean check(byte[] response);
    }

    public interface SendStatusListener {
        void onSendBegin();

        void onSendEnd();

        void onSendCancel();
    }

    public static class DisconnectedEvent {
        private final boolean manualDisconnect;
        private final String reason;

        public DisconnectedEvent(boolean manualDisconnect, String reason) {
            this.manualDisconnect = manualDisconnect;
            this.reason = reason;
        }

        public boolean isManualDisconnect() {
            return manualDisconnect;
        }

        public String getReason() {
            return reason;
        }
    }
}
