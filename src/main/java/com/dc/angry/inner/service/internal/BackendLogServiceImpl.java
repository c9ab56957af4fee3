/*
 * Routes each kind of backend log record (crash, code, network breakage, network context and
 * interaction) to its own reporter. At start it installs the Java and native crash handlers and
 * registers all five reporters with a LogExporter. dumpCrash returns the reporter's task to the
 * caller. The other dump methods await their task with a Tasker.StubAwait and return nothing, so
 * no result reaches the caller. gatewayService is written by the generated provider's injector,
 * not by this class.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.interfaces.log.INetworkLogDetector;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.LogExporter;
import com.dc.angry.inner.log.NetworkLogDetector;
import com.dc.angry.inner.log.backend.CodeLogReporter;
import com.dc.angry.inner.log.backend.CrashLogReporter;
import com.dc.angry.inner.log.backend.InteractionLogReporter;
import com.dc.angry.inner.log.backend.LogReporter;
import com.dc.angry.inner.log.backend.NetworkContextLogReporter;
import com.dc.angry.inner.log.backend.NetworkLogReporter;
import com.dc.angry.inner.log.crash.CrashConfig;
import com.dc.angry.inner.log.crash.CrashHandler;
import com.dc.angry.inner.log.crash.NativeHandler;
import com.dc.angry.utils.common.Utils;
import com.dc.angry.utils.log.Agl;

import kotlin.Unit;

@ServiceProvider(IBackendLogService.class)
public class BackendLogServiceImpl implements IBackendLogService {
    /**
     * Created once per service instance and handed out unchanged by getNetworkDetector.
     */
    private INetworkLogDetector networkDetector = new NetworkLogDetector();
    private LogReporter<CrashLogInfo> crashLogDumper = new CrashLogReporter();
    private LogReporter<CodeLogInfo> codeLogDumper = new CodeLogReporter();
    private LogReporter<NetworkLogInfo> networkLogDumper = new NetworkLogReporter();
    private LogReporter<NetworkContextLogInfo> networkContextLogDumper = new NetworkContextLogReporter();
    private LogReporter<InteractionLogInfo> interactionLogDumper = new InteractionLogReporter();

    @FindService
    IGatewayInnerService gatewayService;

    /**
     * Called from the generated provider's start hook. Crash capture is configured before the
     * exporter is prepared.
     */
    void onStart() {
        startConfigCrash();
        exportLog();
    }

    @Override
    public ITask<Unit> dumpCrash(CrashLogInfo crashLogInfo) {
        // Unlike the other dump methods, the task is returned so the caller decides how to wait
        // for it or react to it.
        return crashLogDumper.handle(crashLogInfo);
    }

    @Override
    public void dumpCode(CodeLogInfo codeLogInfo) {
        // The task is awaited with a stub awaiter, and the method returns without exposing the
        // task or its outcome.
        codeLogDumper.handle(codeLogInfo).await(new Tasker.StubAwait<>());
    }

    @Override
    public void dumpNetworkBroken(NetworkLogInfo networkLogInfo) {
        networkLogDumper.handle(networkLogInfo).await(new Tasker.StubAwait<>());
    }

    @Override
    public void dumpNetworkContext(NetworkContextLogInfo networkContextLogInfo) {
        networkContextLogDumper.handle(networkContextLogInfo).await(new Tasker.StubAwait<>());
    }

    @Override
    public void dumpInteraction(InteractionLogInfo interactionLogInfo) {
        // The interaction code and stack are written to the debug log before the record is handed
        // to its reporter.
        Agl.d("ex code = " + interactionLogInfo.code + "\n" + interactionLogInfo.stack);
        interactionLogDumper.handle(interactionLogInfo).await(new Tasker.StubAwait<>());
    }

    private void startConfigCrash() {
        CrashHandler.getInstance().initialize();
        // The native handler is configured with network dumping switched off.
        NativeHandler.getInstance().initialize(new CrashConfig.Builder()
                .setDumpNetwork(false)
                .build());
    }

    private void exportLog() {
        LogExporter exporter = new LogExporter();
        exporter.register(codeLogDumper);
        exporter.register(interactionLogDumper);
        exporter.register(networkLogDumper);
        exporter.register(networkContextLogDumper);
        exporter.register(crashLogDumper);

        // prepare runs only after all five reporters are registered with the exporter.
        exporter.prepare();
    }

    @Override
    public INetworkLogDetector getNetworkDetector() {
        return networkDetector;
    }

    @Override
    public void testNativeCrash() {
        // Outside debug mode this call does nothing.
        if (Utils.isDebugMode()) {
            NativeHandler.getInstance().testNativeCrash();
        }
    }
}
