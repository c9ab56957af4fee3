/*
 * Robolectric tests of the backend log service. The service appends code and crash entries to
 * per-day files in the log directory and rotates full files into .cache files. When a service
 * instance starts, it exports cached files, gzipped and Base64-encoded, to the sdkErr stub, and
 * removes each file the stub accepts. Exports run on threads named "log-exporter" and gateway
 * results come through the main looper, so the helpers poll while idling that looper. The tests
 * cover retry after a refused upload, crash dumps that are sent or kept depending on the thread,
 * rotation at 2 MB with five cache files kept, and crash files from uncaught exceptions.
 */
package com.dc.angry.inner.service.internal;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.api.service.internal.IBackendLogService.CodeLogInfo;
import com.dc.angry.api.service.internal.IBackendLogService.CrashLogInfo;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.inner.log.crash.CrashFileUtils;
import com.dc.angry.inner.log.crash.CrashHandler;
import com.dc.angry.inner.log.exception.StrategyException;
import com.dc.angry.utils.common.CachePathUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackendLogServiceTest {

    /**
     * 2 * 1024 * 1024 = 2097152 bytes, the file size the rotation test is built around.
     */
    private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;

    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    private IBackendLogService log;
    private File logDir;

    /** Waits for the export the app's start began, so it cannot touch the files made here. */
    @Before
    public void setUp() throws InterruptedException {
        // This runs before the service lookup, so no export left over from app start is still
        // running.
        awaitExports();
        log = ServiceFinderProxy.findService(IBackendLogService.class);
        // The test reads the same directory the service writes its day and cache files to.
        logDir = new File(CachePathUtils.getLogDirPath());
    }

    /**
     * Exporter threads are found by name through Thread.getAllStackTraces. The wait ends when none
     * named "log-exporter" is alive.
     */
    private static void awaitExports() throws InterruptedException {
        pumpUntil("exports", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("log-exporter")));
    }

    /**
     * Polls every 5 ms for up to 20000 ms and idles the main looper each round so posted work
     * runs. On timeout it fails with "timed out waiting for <what>".
     */
    private static void pumpUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /**
     * out gets "connected" on success and the error otherwise, so a failed connect shows the error
     * in the assertion message.
     */
    private static void connect() throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        ServiceFinderProxy.findService(IGatewayInnerService.class).startConnectDefaultGateway()
                .await(v -> out.set("connected"), out::set);
        pumpUntil("connect", () -> out.get() != null);
        assertEquals("connected", out.get());
    }

    /** The day's log file of a type, the one NativeHandler appends to. */
    private File dayFile(String type) {
        // The name is the type, a dash and today's date as yyyy_MM_dd in Locale.US.
        return new File(logDir, type + "-" + new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date()));
    }

    /**
     * Matches names by type prefix and the ".cache" suffix. Rotated day files and the seeded
     * "-old" files both match.
     */
    private List<String> cacheFiles(String type) {
        List<String> names = new ArrayList<>();
        for (String name : logDir.list()) {
            if (name.startsWith(type) && name.endsWith(".cache")) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Undoes the upload encoding: Base64 decode, then gunzip, then read as UTF-8 text.
     */
    private static String gunzipBase64(String text) throws Exception {
        byte[] zipped = Base64.decode(text, Base64.DEFAULT);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The outcome of a dumpCrash made on the main thread or off it: "sent", or the error. */
    private Object dumpCrash(boolean offMain) throws InterruptedException {
        // offMain runs the dump on a new thread. Otherwise it runs on the test thread, which is
        // the main thread under Robolectric.
        AtomicReference<Object> out = new AtomicReference<>();
        Runnable dump = () -> log.dumpCrash(new CrashLogInfo()).await(v -> out.set("sent"), out::set);
        if (offMain) {
            new Thread(dump).start();
        } else {
            dump.run();
        }
        pumpUntil("crash dump", () -> out.get() != null);
        return out.get();
    }

    @Test
    public void cachedCodeLogsAreWrittenThenExportedToSdkerrAndRemoved() throws Exception {
        // Each empty CodeLogInfo is written as one line "{}".
        log.dumpCode(new CodeLogInfo());
        log.dumpCode(new CodeLogInfo());
        File day = dayFile("type_code");
        assertEquals(Arrays.asList("{}", "{}"), Files.readAllLines(day.toPath()));
        // A line with non-ASCII text is appended by hand to check that UTF-8 survives the export.
        Files.write(day.toPath(), "{\"m\":\"日志\"}\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        connect();
        // The stub refuses the next upload only, so the second start below succeeds.
        gateway.server.sdkErr.refuseNext(1);
        new BackendLogServiceImpl().onStart();  // the next start exports what is cached
        awaitExports();
        // One .cache file remains after the refused upload, so the day file is turned into a cache
        // file before it is uploaded.
        assertEquals(1, cacheFiles("type_code").size());  // a refused upload keeps its file
        new BackendLogServiceImpl().onStart();
        // Success means one accepted body and no .cache files left.
        pumpUntil("export", () -> gateway.server.sdkErr.getTaken().size() == 1 && cacheFiles("type_code").isEmpty());
        JSONObject body = gateway.server.sdkErr.getTaken().get(0);
        assertEquals("1403", body.getString("act_id"));
        assertEquals("type_code", body.getString("log_type"));
        // All the lines of the file are joined into one JSON array, in file order.
        assertEquals("[{},{},{\"m\":\"日志\"}]", gunzipBase64(body.getString("stack_info")));
        // file_date is the cache file name: the day file name, a dash and a suffix.
        assertTrue(body.getJSONObject("ext").getString("file_date").startsWith(day.getName() + "-"));
        assertFalse(day.exists());
    }

    @Test
    public void crashLogIsSentOffTheMainThreadElseCachedAndFails() throws Exception {
        connect();
        // A dump made off the main thread while connected is sent at once.
        assertEquals("sent", dumpCrash(true));
        List<JSONObject> taken = gateway.server.sdkErr.getTaken();
        assertEquals(1, taken.size());
        assertEquals("type_crash", taken.get(0).getString("log_type"));
        assertEquals("[{}]", gunzipBase64(taken.get(0).getString("stack_info")));
        // The sent crash leaves no day file behind.
        assertFalse(dayFile("type_crash").exists());

        // A dump on the main thread fails with StrategyException. So does a refused upload off the
        // main thread. Neither reaches the stub, and each leaves a "{}" line in the crash day
        // file.
        assertTrue(dumpCrash(false) instanceof StrategyException);
        gateway.server.sdkErr.refuseNext(1);
        assertTrue(dumpCrash(true) instanceof StrategyException);
        assertEquals(1, gateway.server.sdkErr.getTaken().size());
        assertEquals(Arrays.asList("{}", "{}"), Files.readAllLines(dayFile("type_crash").toPath()));
    }

    @Test
    public void logFileRotatesPast2MbAndKeepsFiveCacheFiles() throws Exception {
        File day = dayFile("type_code");
        try (RandomAccessFile file = new RandomAccessFile(day, "rw")) {
            // With "{}" and a newline taking 3 bytes, the next write brings the file to
            // MAX_FILE_SIZE + 1.
            file.setLength(MAX_FILE_SIZE - 2);  // an entry "{}" just fits
        }
        long now = System.currentTimeMillis();
        // Five cache files are made with modification times from 10 down to 6 minutes ago, so old0
        // is the oldest.
        for (int i = 0; i < 5; i++) {
            File old = new File(logDir, "type_code-old" + i + ".cache");
            Files.write(old.toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(old.setLastModified(now - (10 - i) * 60000L));
        }

        log.dumpCode(new CodeLogInfo());
        // The file may pass the limit by one entry; the write that finds it already over the limit
        // rotates it.
        assertEquals(MAX_FILE_SIZE + 1, day.length());
        assertEquals(5, cacheFiles("type_code").size());

        // The file is already over 2 MB, so it becomes a cache file named after the day file and a
        // new day file holds this entry. The oldest cache is removed so five remain.
        log.dumpCode(new CodeLogInfo());
        assertEquals(Collections.singletonList("{}"), Files.readAllLines(day.toPath()));
        List<String> caches = cacheFiles("type_code");
        assertEquals(5, caches.size());
        assertFalse(caches.contains("type_code-old0.cache"));  // the oldest went
        assertTrue(caches.stream().anyMatch(name -> name.startsWith(day.getName() + "-")
                && new File(logDir, name).length() == MAX_FILE_SIZE + 1));
    }

    @Test
    public void uncaughtExceptionIsDumpedAndReachesThePreviousHandler() throws Exception {
        // App start installs CrashHandler as the default uncaught exception handler.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        List<Throwable> previous = Collections.synchronizedList(new ArrayList<>());
        // A recording handler is installed and initialize() runs again. The test expects
        // CrashHandler to forward each crash to the handler that was in place before it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        CrashHandler.getInstance().initialize();
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom-42");
            }, "crashy");
            thread.start();
            // Waits up to 20 seconds for the crashing thread to end.
            thread.join(20000);

            assertEquals(1, previous.size());
            assertEquals("boom-42", previous.get(0).getMessage());
            File[] crashes = CrashFileUtils.getCrashFiles();
            assertEquals(1, crashes.length);
            assertTrue(crashes[0].getName().endsWith(".java.xcrash"));
            String text = new String(Files.readAllBytes(crashes[0].toPath()), StandardCharsets.UTF_8);
            // The crash file names the thread and holds the exception with its message.
            assertTrue(text, text.contains("name: crashy") && text.contains("IllegalStateException: boom-42"));

            connect();
            // At start the crash file is exported as type_crash, with its file name as file_date,
            // and is then deleted.
            new BackendLogServiceImpl().onStart();  // the next start sends it whole, as a crash log
            pumpUntil("crash export", () -> !crashes[0].exists());
            JSONObject body = gateway.server.sdkErr.getTaken().get(0);
            assertEquals("type_crash", body.getString("log_type"));
            assertEquals(crashes[0].getName(), body.getJSONObject("ext").getString("file_date"));
            assertTrue(gunzipBase64(body.getString("stack_info")).contains("boom-42"));
        } finally {
            // Drops the recording handler and initializes CrashHandler again so later tests don't
            // forward crashes to this test's list.
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.getInstance().initialize();
        }
    }
}
