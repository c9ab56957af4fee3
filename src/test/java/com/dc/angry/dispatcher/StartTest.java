/*
 * Checks that the Robolectric application boots the dispatcher, registers the listed services and
 * compress handlers, and fills @FindService fields across services. It also drives a bare
 * ServiceDispatcher with a module set that names a module lacking a generated manager, to show
 * that loading continues past it. Two reflection helpers reach through a service's Proxy to its
 * implementation and then read private fields of that implementation.
 */
package com.dc.angry.dispatcher;

import android.app.Application;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.api.service.manager.IServiceHolder;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.dispatcher.config.AppConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The object behind a service's proxy. */
    static Object target(Object service) throws Exception {
        // Services come back as java.lang.reflect.Proxy instances; the handler's private "target"
        // field holds the implementation object.
        Object handler = Proxy.getInvocationHandler(service);
        Field field = handler.getClass().getDeclaredField("target");
        field.setAccessible(true);
        return field.get(handler);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    @Test
    public void applicationLoadsModulesAndInjectsServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application named in the manifest, so the boot path under test is
        // AngryApplication's.
        assertTrue(app instanceof AngryApplication);

        IAndroidService android = ServiceFinderProxy.findService(IAndroidService.class);
        assertSame(app, android.getApplication());
        for (Class<?> cls : new Class<?>[]{IUserService.class, INotifyService.class, IPackageService.class,
                IDeviceService.class, INetService.class, IBackendLogService.class}) {
            assertNotNull(cls.getSimpleName(), ServiceFinderProxy.findService(cls));
        }
        for (String type : Arrays.asList("GZIP", "ZSTD", "NONE_COMPRESS")) {
            // Compress handlers are registered under the "net" module and looked up by their
            // compress type as the extra.
            assertNotNull(type, ServiceFinderProxy.findService("net", ICompressHandler.class, type));
        }
        // @FindService fields are filled across services.
        Object packageService = target(ServiceFinderProxy.findService(IPackageService.class));
        assertNotNull(field(packageService, "deviceService"));
        assertNotNull(field(packageService, "errorMsgHelper"));
        Object backendLog = target(ServiceFinderProxy.findService(IBackendLogService.class));
        assertNotNull(field(backendLog, "gatewayService"));
    }

    @Test
    public void moduleWithoutGenManagerIsSkipped() {
        ServiceDispatcher dispatcher = new ServiceDispatcher();
        AppConfigManager config = new AppConfigManager(RuntimeEnvironment.getApplication());
        // Wraps the real AppConfigManager so that config reads behave as normal and only the
        // module list is replaced.
        dispatcher.onLoad(new IConfigManager() {
            @Override
            public <T> T read(String name, Class<T> cls) {
                return config.read(name, cls);
            }

            @Override
            public Set<String> moduleSet() {
                // The unknown module comes first, so "api" and "inner" load only if onLoad goes
                // past the failing entry.
                return new LinkedHashSet<>(Arrays.asList("no_such_module", "api", "inner"));
            }
        });
        // INotifyService registered by a later module shows that loading went on.
        assertNotNull(dispatcher.getServiceMgr().find(INotifyService.class, ""));
        // A lazy request made after loading is settled at once.
        IServiceHolder[] lazy = new IServiceHolder[1];
        // The one-element array is a mutable box the lambda can write to; the await runs
        // synchronously here, as the assertSame on the next line requires.
        dispatcher.getServiceMgrByLazy().await(holder -> lazy[0] = holder);
        assertSame(dispatcher.getServiceMgr(), lazy[0]);
    }
}
