/*
 * Tests the network service: HTTP GET and POST with error mapping, file downloads with progress
 * and cancel, and CDN downloads that try URL signers in order. Each test starts a local HttpServer
 * through serve with its own handler, and every request's path and query are recorded in requests.
 * stop shuts the server and its pool down after each test. Service tasks are awaited through
 * result, which gives the value or the error. Errors are ServiceEx instances checked by name. The
 * CDN tests rebuild each signer's expected URL or signature from the recorded requests and check
 * it on their own.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.api.service.external.INetService.DownloadError;
import com.dc.angry.api.service.external.INetService.DownloadInfo;
import com.dc.angry.api.service.external.INetService.DownloadProgress;
import com.dc.angry.api.service.external.INetService.HttpRequestInfo;
import com.dc.angry.api.service.external.INetService.HttpReturnInfo;
import com.dc.angry.api.service.external.ServiceEx;
import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.api.IDisposable;
import com.dc.angry.dispatcher.config.AppConfigManager;
import com.dc.angry.inner.cdn.bean.ProviderBean;
import com.dc.angry.inner.cdn.signer.AuthUrlSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by serve; stays null when a test fails before starting it.
     */
    private HttpServer server;
    /**
     * Runs the server's exchanges; shutdownNow in stop interrupts any handler still blocked.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Raw path and query of every request the server got, in order. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * 64 KiB served as the download body; serve fills it with the byte 7.
     */
    private final byte[] payload = new byte[64 * 1024];

    private final INetService net = ServiceFinderProxy.findService(INetService.class);

    /**
     * Unlike HttpHandler, this lets test handlers throw checked exceptions, which serve swallows.
     */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Runs the test's HTTP server on address (loopback), answering every request with handler. */
    private String serve(InetSocketAddress address, Handler handler) throws Exception {
        Arrays.fill(payload, (byte) 7);
        // Port 0 picks a free port; the returned URL reads the real one back from getAddress.
        server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            // Stored as path plus "?" plus query; a request without a query records "?null",
            // because getRawQuery gives null.
            requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            try {
                handler.handle(exchange);
            } catch (Exception ignored) {
                // the client went away
            } finally {
                // Always closing ends each exchange, even when the handler threw, so the client
                // sees the response finish.
                exchange.close();
            }
        });
        server.setExecutor(pool);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        pool.shutdownNow();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        // A zero-length body makes HttpServer use chunked encoding, so an empty error reply still
        // ends cleanly when the exchange is closed.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The task's value, or the error it gave. */
    private static Object result(ITask<?> task) throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        task.await(v -> {
            got.set(v);
            done.countDown();
        }, e -> {
            got.set(e);
            done.countDown();
        });
        // A task silent for twenty seconds fails the test instead of hanging it.
        assertTrue("no result", done.await(20, TimeUnit.SECONDS));
        return got.get();
    }

    private static String errorName(Object error) {
        return ((ServiceEx) error).getName();
    }

    private static void waitFor(Func0<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to ten seconds, failing with "timed out" after that.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private DownloadInfo info(String url, File dir) {
        DownloadInfo info = new DownloadInfo();
        info.downloadPath = url;
        info.fileName = "a.bin";
        info.savePath = dir.getPath();
        return info;
    }

    private static String md5(String s) throws Exception {
        // signum 1 keeps the digest positive, and %032x pads to 32 lowercase hex digits, so
        // digests with leading zeros still match.
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void httpSendsRequestsAndMapsErrors() throws Exception {
        // Echoes the method, the Content-Type and the body back, and sends X-Tag twice to test how
        // repeated headers come back.
        String base = serve(new InetSocketAddress("127.0.0.1", 0), exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            exchange.getResponseHeaders().add("X-Tag", "first");
            exchange.getResponseHeaders().add("X-Tag", "second");
            send(exchange, 200, (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        });

        HttpRequestInfo post = new HttpRequestInfo();
        post.url = base + "/p";
        // The key given is "content_type", yet the echo below expects the server to see
        // Content-Type application/json.
        post.header.put("content_type", "application/json");
        post.body = "{\"a\":1}";
        HttpReturnInfo posted = (HttpReturnInfo) result(net.httpPost(post));
        assertEquals("POST application/json {\"a\":1}", posted.body);
        // Returned header names are lowercase, and only the first of the repeated values is kept.
        assertEquals("first", posted.header.get("x-tag"));

        HttpRequestInfo get = new HttpRequestInfo();
        get.url = base + "/g";
        assertTrue(((HttpReturnInfo) result(net.httpGet(get))).body.startsWith("GET "));

        HttpRequestInfo empty = new HttpRequestInfo();
        // A request with no URL, and a null request for GET, both end with NET_HTTP_PARAMS_ERROR
        // instead of being sent.
        assertEquals("NET_HTTP_PARAMS_ERROR", errorName(result(net.httpPost(empty))));
        assertEquals("NET_HTTP_PARAMS_ERROR", errorName(result(net.httpGet(null))));

        int closedPort;
        // Bind a free loopback port and close it again, so a connection to it is refused and maps
        // to NET_REQUEST_FAILED.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpRequestInfo refused = new HttpRequestInfo();
        refused.url = "http://127.0.0.1:" + closedPort + "/";
        assertEquals("NET_REQUEST_FAILED", errorName(result(net.httpPost(refused))));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadSavesFileAndReportsProgress() throws Exception {
        // Serves the whole payload for any path.
        String base = serve(new InetSocketAddress("127.0.0.1", 0), exchange -> send(exchange, 200, payload));
        File dir = tmp.newFolder();
        AtomicReference<Func0<DownloadProgress>> progress = new AtomicReference<>();

        Try<Boolean, DownloadError> got = (Try<Boolean, DownloadError>) result(
                net.download(info(base + "/file", dir), progress::set));
        assertTrue(got.val);
        assertArrayEquals(payload, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertEquals(payload.length, progress.get().call().current);
        assertEquals(payload.length, progress.get().call().total);

        DownloadInfo noName = info(base + "/file", dir);
        // An empty file name is rejected with NET_DOWNLOAD_PARAMS_ERROR, and so is a null info on
        // the CDN path.
        noName.fileName = "";
        assertEquals("NET_DOWNLOAD_PARAMS_ERROR", errorName(result(net.download(noName, null))));
        assertEquals("NET_DOWNLOAD_PARAMS_ERROR", errorName(result(net.cdnDownload(null, null))));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelOrDisposeMidWayGivesCancel() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Announces the full length but sends only the first 8192 bytes, then blocks on release
        // for up to ten seconds, holding the transfer mid-way.
        String base = serve(new InetSocketAddress("127.0.0.1", 0), exchange -> {
            exchange.sendResponseHeaders(200, payload.length);
            OutputStream out = exchange.getResponseBody();
            out.write(payload, 0, 8192);
            out.flush();
            release.await(10, TimeUnit.SECONDS);
            out.write(payload, 8192, payload.length - 8192);
        });
        try {
            // Through the downloader's cancel handle: the download ends with CANCEL.
            File dir = tmp.newFolder();
            AtomicReference<Action0> cancel = new AtomicReference<>();
            // Starts at -1 so the wait below holds until a real progress update arrives.
            AtomicReference<DownloadProgress> progress = new AtomicReference<>(new DownloadProgress(-1, -1));
            // Calls the downloader directly, which passes out its cancel handle and its progress
            // through callbacks.
            ITask<Try<Boolean, DownloadError>> task = NetDownloader.download(info(base + "/slow", dir), cancel::set, progress::set);
            AtomicReference<Try<Boolean, DownloadError>> got = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);
            // The one-argument await only takes the value; a cancelled download still gives a
            // value, with val false.
            task.await(t -> {
                got.set(t);
                done.countDown();
            });
            // Cancel only once bytes have arrived and the handle exists, so the cancel hits an
            // open transfer.
            waitFor(() -> progress.get().current > 0 && cancel.get() != null);
            cancel.get().call();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertFalse(got.get().val);
            assertEquals(DownloadError.Reason.CANCEL, got.get().err.reason);

            // Through the service: disposing cancels the transfer, no file is left and the result
            // is Try(false) with CANCEL.
            File dir2 = tmp.newFolder();
            AtomicReference<Func0<DownloadProgress>> getter = new AtomicReference<>();
            AtomicReference<IDisposable> handle = new AtomicReference<>();
            AtomicReference<Object> outcome = new AtomicReference<>();
            // The full IAwait is used because only onSubscribe hands out the disposable.
            net.download(info(base + "/slow", dir2), getter::set).await(new IAwait<Try<Boolean, DownloadError>>() {
                @Override
                public void onSubscribe(IDisposable disposable) {
                    handle.set(disposable);
                }

                @Override
                public void onSuccess(Try<Boolean, DownloadError> t) {
                    outcome.set(t);
                }

                @Override
                public void onError(Throwable e) {
                    outcome.set(e);
                }
            });
            // Dispose only after some bytes have arrived, while the server is still blocked.
            waitFor(() -> getter.get().call().current > 0);
            handle.get().dispose();
            waitFor(() -> outcome.get() != null);
            release.countDown();
            // dir2 must be empty: disposing leaves no partial a.bin behind.
            assertEquals(0, dir2.list().length);
            // The cast checks that disposal ends through onSuccess with a Try; an error would make
            // it throw.
            Try<Boolean, DownloadError> disposed = (Try<Boolean, DownloadError>) outcome.get();
            assertFalse(disposed.val);
            assertEquals(DownloadError.Reason.CANCEL, disposed.err.reason);
        } finally {
            // Released again in finally, so the server thread is not left waiting when an
            // assertion fails.
            release.countDown();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cdnDownloadTriesSignersInOrderUntilOneDownloads() throws Exception {
        // The test's server runs where the config's providers point.
        JSONObject cdn = new AppConfigManager(RuntimeEnvironment.getApplication()).read("cdn_configs", JSONObject.class);
        // The test server binds the host and port of the aliyun authUrl in the config; the test
        // expects every provider's signed URL to reach it.
        URI address = URI.create(cdn.getJSONObject("providers").getJSONObject("aliyun").getString("authUrl"));
        Map<String, Integer> status = new HashMap<>();
        serve(new InetSocketAddress(address.getHost(), address.getPort()), exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Identifies the signer by its query: auth_key means aliyun, Key-Pair-Id means aws,
            // and anything else ucloud.
            String signer = query.contains("auth_key=") ? "aliyun" : query.contains("Key-Pair-Id=") ? "aws" : "ucloud";
            // The status map picks each signer's reply code; only a 200 reply carries the payload.
            int code = status.get(signer);
            send(exchange, code, code == 200 ? payload : new byte[0]);
        });
        File dir = tmp.newFolder();
        // Expiry values are in seconds, so the checks compare against seconds too.
        long now = System.currentTimeMillis() / 1000;

        // aliyun 404 and ucloud 500 fail, aws 200 succeeds; three recorded requests in the order
        // aliyun, ucloud, aws show the signer order.
        status.put("aliyun", 404);
        status.put("ucloud", 500);
        status.put("aws", 200);
        Try<Boolean, DownloadError> got = (Try<Boolean, DownloadError>) result(net.cdnDownload(info("cdn/a.bin", dir), null));
        assertTrue(got.val);
        assertArrayEquals(payload, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertEquals(3, requests.size());

        // aliyun type A: auth_key=<expiry>-0-0-md5(path-expiry-0-0-key)
        String aliyun = requests.get(0);
        assertTrue(aliyun, aliyun.startsWith("/cdn/a.bin?auth_key="));
        // The key splits on '-' into expiry, 0, 0 and the hash; the expiry must lie about 1800 s
        // ahead, within 60 s.
        String[] key = aliyun.substring(aliyun.indexOf('=') + 1).split("-");
        long expiry = Long.parseLong(key[0]);
        assertTrue(Math.abs(expiry - now - 1800) < 60);
        // For example, the hash is md5 of "/cdn/a.bin-" plus the expiry, "-0-0-", and
        // "test_aliyun_auth_key".
        assertEquals(md5("/cdn/a.bin-" + expiry + "-0-0-test_aliyun_auth_key"), key[3]);

        // ucloud type A: ?sign=<md5(key + path + expiry) chars 8..23>&t=<expiry>
        String ucloud = requests.get(1);
        long t = Long.parseLong(ucloud.substring(ucloud.indexOf("&t=") + 3));
        assertTrue(Math.abs(t - now - 600) < 60);
        // The hashed text puts the key before the path without a leading slash and then t; hex
        // characters 8 to 23 of the MD5 form the sign, and t lies about 600 s ahead.
        assertEquals("/cdn/a.bin?sign=" + md5("test_ucloud_auth_keycdn/a.bin" + t).substring(8, 24) + "&t=" + t, ucloud);

        // aws: a CloudFront canned-policy URL whose signature checks with the key of aws-pk.der
        String aws = requests.get(2);
        Map<String, String> params = new HashMap<>();
        // Splits the query into a map with no URL decoding, so the signature is read exactly as
        // sent.
        for (String pair : aws.substring(aws.indexOf('?') + 1).split("&")) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        assertTrue(aws, aws.startsWith("/cdn/a.bin?"));
        assertEquals("K2TESTKEYPAIRID", params.get("Key-Pair-Id"));
        long expires = Long.parseLong(params.get("Expires"));
        // Expires must lie about 3600 s ahead, within 60 s.
        assertTrue(Math.abs(expires - now - 3600) < 60);
        // Rebuilt byte for byte as it must have been signed, with the full resource URL including
        // host and port.
        String policy = "{\"Statement\":[{\"Resource\":\"http://" + address.getHost() + ":" + address.getPort()
                + "/cdn/a.bin\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
        byte[] der;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("aws-pk.der")) {
            der = in.readAllBytes();
        }
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(der));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        // The public key is derived from the private key's modulus and public exponent, so the DER
        // asset alone is enough to verify.
        verifier.initVerify(rsa.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
        verifier.update(policy.getBytes(StandardCharsets.UTF_8));
        // Maps the signature's '-', '_' and '~' back to '+', '=' and '/' before standard Base64
        // decoding.
        String signature = params.get("Signature").replace('-', '+').replace('_', '=').replace('~', '/');
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));

        // The first URL that downloads ends the chain.
        requests.clear();
        // With aliyun answering 200, the first signer succeeds and no other is tried: one request.
        status.put("aliyun", 200);
        got = (Try<Boolean, DownloadError>) result(net.cdnDownload(info("cdn/a.bin", tmp.newFolder()), null));
        assertTrue(got.val);
        assertEquals(1, requests.size());

        // All fail: FAILED with the last signer's error.
        requests.clear();
        // Now all three fail (404, 500, 403); the result is FAILED, and its info holds "403" from
        // aws, the last signer tried.
        status.put("aliyun", 404);
        status.put("aws", 403);
        got = (Try<Boolean, DownloadError>) result(net.cdnDownload(info("cdn/a.bin", tmp.newFolder()), null));
        assertFalse(got.val);
        assertEquals(DownloadError.Reason.FAILED, got.err.reason);
        assertTrue(got.err.info, got.err.info.contains("403"));
        assertEquals(3, requests.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cdnReleaseEnvAndSignersFollowConfig() throws Exception {
        JSONObject cdn = new AppConfigManager(RuntimeEnvironment.getApplication()).read("cdn_configs", JSONObject.class);
        // The found service's release flag matches the config it loaded.
        assertEquals(cdn.getBooleanValue("cdn_release_env"), net.isCdnInReleaseEnv());
        cdn.put("cdn_release_env", !cdn.getBooleanValue("cdn_release_env"));
        // Flips the flag and empties sort_list, then loads that into a fresh instance through
        // onLoad.
        cdn.put("sort_list", new JSONArray());
        NetServiceImpl other = new NetServiceImpl();
        other.onLoad(cdn);
        assertEquals(cdn.getBooleanValue("cdn_release_env"), other.isCdnInReleaseEnv());
        // No signer to try: the download still ends, as FAILED.
        Try<Boolean, DownloadError> got = (Try<Boolean, DownloadError>) result(other.cdnDownload(info("cdn/a.bin", tmp.newFolder()), null));
        assertEquals(DownloadError.Reason.FAILED, got.err.reason);

        // An auth URL without scheme or path signs as host plus auth_key.
        ProviderBean bean = cdn.getJSONObject("providers").getObject("aliyun", ProviderBean.class);
        // An auth URL with no scheme and no path signs as the host followed by "?auth_key=".
        bean.setAuthUrl("127.0.0.1:8080");
        assertTrue(new AuthUrlSigner(bean).sign("").startsWith("127.0.0.1:8080?auth_key="));
    }
}
