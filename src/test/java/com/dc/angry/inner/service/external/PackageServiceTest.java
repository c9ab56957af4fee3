/*
 * Robolectric tests of the package service, run against the stubbed gateway from GatewayStubRule.
 * The main test seeds legacy preferences, an encrypted login file and a row in the old event
 * table. It then checks that initializeSDK moves each of them into the current stores, sends the
 * login to the usercenter stub, uploads the stored event, and does none of this a second time.
 * Other tests cover a failed init, the package queries, the GDPR flag, the stored engine language,
 * and the order in which the recommended language is chosen. target() goes through the service
 * proxy to the implementation so a test can read or set private state.
 */
package com.dc.angry.inner.service.external;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.GatewayStubRule;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.inner.monitor.AdMonitorDbHelper;
import com.dc.angry.inner.service.helper.ErrorMessageHelperImpl;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.stubs.gateway.GatewayServerStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.dc.angry.Pump.run;
import static com.dc.angry.Pump.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies an Android application, so shared preferences, the files
 * directory and SQLite all work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest {

    /**
     * The rule supplies gateway.server, the stub whose received requests and handlers the tests
     * read and replace.
     */
    @Rule
    public GatewayStubRule gateway = new GatewayStubRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so this lookup runs again before
     * every test.
     */
    private final IPackageService packageService = ServiceFinderProxy.findService(IPackageService.class);



    /**
     * Services are java.lang.reflect.Proxy instances. This reads the private field "target" of the
     * invocation handler, which is the object the calls are delegated to. It throws
     * NoSuchFieldException if the handler class has no such field.
     */
    static Object target(Object service) throws Exception {
        Object handler = Proxy.getInvocationHandler(service);
        Field field = handler.getClass().getDeclaredField("target");
        field.setAccessible(true);
        return field.get(handler);
    }

    /** longe9.json as the old SDK wrote it: AES/CBC of the JSON, in Base64. */
    private File writeLegacyLogin(String json) throws Exception {
        // AES/CBC with PKCS5 padding. The key and the IV are fixed strings turned into bytes with
        // the platform default charset. AES accepts a key of 16, 24 or 32 bytes and needs a
        // 16-byte IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_PLACEHLD".getBytes(), "AES"),
                new IvParameterSpec("kXwL7X2+fgM=wuMd".getBytes()));
        // A null json writes plain text instead of the Base64 of a ciphertext, which
        // undecryptableLegacyLoginFailsInit uses. Base64.DEFAULT adds line breaks to the output.
        String text = json == null ? "not encrypted"
                : Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        // The file goes into the files directory, the same path the tests later pass to
        // initializeSDK.
        File file = new File(context.getFilesDir(), "longe9.json");
        // Files.write replaces any earlier content, so the second call in the migration test
        // replaces the first file.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void initializeSdkMigratesLegacyDataOnce() throws Exception {
        // commit() writes synchronously, so the legacy values are on disk before the init below
        // reads them.
        context.getSharedPreferences("DCDeviceId", Context.MODE_PRIVATE).edit()
                .putString("deviceId", "legacy-device").putString("deviceType", "uuid").commit();
        // There are three legacy keys. The two event keys are expected to move to
        // PreferManager.useEvents(), and "other" is expected to stay where it is.
        context.getSharedPreferences("ADMonitor", Context.MODE_PRIVATE).edit()
                .putInt("isactivity_open", 1).putString("timeStamp_open", "1700000000").putInt("other", 2).commit();
        // The login JSON also carries event_open, which is expected to end up among the event
        // preferences with value 1.
        File legacy = writeLegacyLogin("{\"thirdUid\":\"g-42\",\"loginPlatform\":\"google\",\"event_open\":1}");
        // One row goes into the eventList table. Its jsonStr holds the payload whose level of 3 is
        // checked after the upload.
        ContentValues row = new ContentValues();
        row.put("eventId", "legacy_ev");
        row.put("eventName", "legacy_name");
        row.put("jsonStr", "{\"level\":3,\"isRepeat\":true}");
        row.put("timeStamp", "1700000000");
        AdMonitorDbHelper db = new AdMonitorDbHelper(context);
        db.getWritableDatabase().insert("eventList", null, row);
        db.close();

        // The initialized flag starts false and turns true only after a successful initializeSDK.
        assertFalse(packageService.isInitialized());
        // run returns AngryVoid.instance on success. On failure it returns the error object, as
        // undecryptableLegacyLoginFailsInit relies on.
        assertEquals(AngryVoid.instance, run(packageService.initializeSDK(context.getFilesDir().getPath())));
        assertTrue(packageService.isInitialized());

        assertEquals("legacy-device", ServiceFinderProxy.findService(IDeviceService.class).getDcDeviceId());
        assertEquals(Integer.valueOf(1), PreferManager.useEvents().get("isactivity_open", 0));
        assertEquals("1700000000", PreferManager.useEvents().get("timeStamp_open", ""));
        assertEquals(Integer.valueOf(1), PreferManager.useEvents().get("event_open", 0));
        // Only "other" remains in ADMonitor, so each migrated key is removed from the old
        // preferences.
        assertEquals(Collections.singleton("other"),
                context.getSharedPreferences("ADMonitor", Context.MODE_PRIVATE).getAll().keySet());

        // The first usercenter request is the login built from the decrypted file: thirdUid
        // becomes ThirdUid and loginPlatform becomes UidType. The test expects ActionId 10010.
        JSONObject login = gateway.server.getReceived("usercenter").get(0).getBodyJson();
        assertEquals(10010, login.getIntValue("ActionId"));
        assertEquals("g-42", login.getString("ThirdUid"));
        assertEquals("google", login.getString("UidType"));
        // The legacy login file is deleted once the migration has read it.
        assertFalse(legacy.exists());

        // The event upload is asynchronous, so the test waits up to 10000 ms for a request whose
        // body contains the event id.
        GatewayServerStub.Request event = gateway.server.awaitRequest(
                r -> r.getBody().contains("legacy_ev"), 10000);
        assertNotNull("the stored event reaches the dianchu monitor", event);
        assertEquals(3, event.getBodyJson().getIntValue("level"));
        // After the upload the event DAO holds nothing, so the row is not sent again.
        assertTrue(ServiceFinderProxy.findService(IEventDaoHelper.class).getAllData().isEmpty());

        // A second start finds everything migrated and sends nothing again.
        writeLegacyLogin("{\"thirdUid\":\"g-43\",\"loginPlatform\":\"google\"}");
        // A fresh login file with a different uid has just been written. Clearing the stub's log
        // lets the check below see only what the second init sends.
        gateway.server.clearReceived();
        assertEquals(AngryVoid.instance, run(packageService.initializeSDK(context.getFilesDir().getPath())));
        assertTrue(gateway.server.getReceived("usercenter").isEmpty());
    }

    @Test
    public void undecryptableLegacyLoginFailsInit() throws Exception {
        // Writes plain text that cannot be decrypted.
        writeLegacyLogin(null);
        Object result = run(packageService.initializeSDK(context.getFilesDir().getPath()));
        // Passing String.valueOf(result) as the message shows what actually came back if the type
        // check fails.
        assertTrue(String.valueOf(result), result instanceof IPackageService.PackageEx);
        IPackageService.PackageEx ex = (IPackageService.PackageEx) result;
        assertEquals(IPackageService.PackageExFactory.PACKAGE_INIT_FAILED.getCode(), ex.getCode());
        // The plugin code is compared as an Integer, so a null plugin code fails this check.
        assertEquals(Integer.valueOf(953), ex.getPluginCode());
        // A failed init leaves the initialized flag false.
        assertFalse(packageService.isInitialized());
    }

    @Test
    public void packageInfo() throws Exception {
        // Init runs first because the version request goes through the gateway.
        assertEquals(AngryVoid.instance, run(packageService.initializeSDK(context.getFilesDir().getPath())));
        Object version = run(packageService.getVersionInfo());
        // The version result is a JSON string. Its Data object carries the ClientIp that the stub
        // reports.
        assertEquals("127.0.0.1", JSONObject.parseObject((String) version).getJSONObject("Data").getString("ClientIp"));

        // The list is compared in order, so both the order of the languages and the contents must
        // match.
        assertEquals(Arrays.asList("en", "zh-cn", "zh-tw", "fr", "de", "ja", "ko", "ar"),
                run(packageService.getPackageLanguageList()));
        assertTrue(packageService.getLoginServiceProviders().contains("device"));
        // An unknown service name gives an empty list, not null.
        assertEquals(Collections.singletonList("dc"), packageService.getServiceProviders("PayService"));
        assertTrue(packageService.getServiceProviders("NoSuchService").isEmpty());
        assertTrue(packageService.isServiceExists("LoginService", "device"));
        assertFalse(packageService.isServiceExists("LoginService", "nobody"));
        // isServiceExists is false for an unknown provider and for an unknown service alike.
        assertFalse(packageService.isServiceExists("NoSuchService", "device"));

        // GDPR is off by default and turns on after setGDPRPermission(true).
        assertFalse(packageService.isGDPREnabled());
        packageService.setGDPRPermission(true);
        assertTrue(packageService.isGDPREnabled());
    }

    @Test
    public void engineLanguageIsKeptAndReloadsMessages() throws Exception {
        IPackageInnerService inner = ServiceFinderProxy.findService(IPackageInnerService.class);
        // target() unwraps the helper proxy so ErrorMessageHelperImpl.getMessage can be called on
        // the implementation.
        ErrorMessageHelperImpl messages = (ErrorMessageHelperImpl) target(
                ServiceFinderProxy.findService(IErrorMsgHelper.class));
        // No message exists for 101000 before any engine language is set.
        assertNull(messages.getMessage(101000));

        packageService.setEngineLanguage("fr");
        // An empty language is ignored, so "fr" stays in effect.
        packageService.setEngineLanguage("");
        assertEquals("fr", inner.getEngineLanguage());
        // Setting the language reloads the messages, so 101000 now gives the French text.
        assertEquals("\u00c9chec de la connexion", messages.getMessage(101000));
        // A new instance, as after a restart, reads the stored language.
        assertEquals("fr", new PackageServiceImpl().getEngineLanguage());
    }

    @Test
    public void recommendedLanguageFollowsDeviceThenSystem() throws Exception {
        // Locale.setDefault changes state for the whole JVM, so the old value is saved and
        // restored in finally.
        Locale system = Locale.getDefault();
        try {
            // The device locale is German and the system locale is Japanese; the device locale
            // wins and gives "de".
            setDeviceLocale(Locale.GERMANY);
            Locale.setDefault(Locale.JAPAN);
            assertEquals("de", packageService.getRecommendedLanguage());
            // pt-BR is not in the language list, so the choice falls back to the system locale,
            // "ja".
            setDeviceLocale(new Locale("pt", "BR"));
            assertEquals("ja", packageService.getRecommendedLanguage());
            // zh-SG maps to "zh-tw".
            Locale.setDefault(new Locale("zh", "SG"));
            assertEquals("zh-tw", packageService.getRecommendedLanguage());
            // With neither locale supported, the result is "en".
            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals("en", packageService.getRecommendedLanguage());
            // Setting the private retailId to "3" on the implementation changes the fallback for
            // the same unsupported locales to "ar".
            Field retailId = PackageServiceImpl.class.getDeclaredField("retailId");
            retailId.setAccessible(true);
            retailId.set(target(packageService), "3");
            assertEquals("ar", packageService.getRecommendedLanguage());
        } finally {
            Locale.setDefault(system);
        }
    }

    /**
     * Copies the current Configuration, sets its locale and applies it, so the resources report
     * the new device locale. Locale.getDefault is left unchanged.
     */
    private void setDeviceLocale(Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
