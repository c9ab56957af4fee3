package com.dc.angry.api.service.internal;

import com.dc.angry.api.interfaces.log.INetworkLogDetector;
import com.dc.angry.base.task.ITask;

import kotlin.Unit;

/**
 * Records SDK-side logs (crashes, business error codes, network trouble, failed interactions) and
 * reports them to the backend.
 */
public interface IBackendLogService {

    /**
     * Base of every log entry; entries are written as JSON.
     */
    abstract class AbsLogInfo {
    }

    class CrashLogInfo extends AbsLogInfo {
    }

    class CodeLogInfo extends AbsLogInfo {
    }

    class NetworkLogInfo extends AbsLogInfo {
    }

    class NetworkContextLogInfo extends AbsLogInfo {
    }

    /**
     * A failed interaction: its error code and stack.
     */
    class InteractionLogInfo extends AbsLogInfo {
        public int code;
        public String stack;
    }

    /**
     * The only dump that hands back its task, so the caller may wait for the crash to be sent.
     */
    ITask<Unit> dumpCrash(CrashLogInfo crashLogInfo);

    void dumpCode(CodeLogInfo codeLogInfo);

    void dumpNetworkBroken(NetworkLogInfo networkLogInfo);

    void dumpNetworkContext(NetworkContextLogInfo networkContextLogInfo);

    void dumpInteraction(InteractionLogInfo interactionLogInfo);

    INetworkLogDetector getNetworkDetector();

    void testNativeCrash();
}
