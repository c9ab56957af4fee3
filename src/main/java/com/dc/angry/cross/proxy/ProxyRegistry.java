/*
 * Static table that maps a callback or task interface to the engine proxy class that implements
 * it. Callers use lookup to find which EngineProxy subclass to create when an object of that
 * interface type has to be handed across. The table is filled when the class loads and can be
 * extended through register.
 */
package com.dc.angry.cross.proxy;

import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.base.arch.action.Action4;
import com.dc.angry.base.arch.action.Action5;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.cross.proxy.action.EngineAction0;
import com.dc.angry.cross.proxy.action.EngineAction1;
import com.dc.angry.cross.proxy.action.EngineAction2;
import com.dc.angry.cross.proxy.action.EngineAction3;
import com.dc.angry.cross.proxy.action.EngineAction4;
import com.dc.angry.cross.proxy.action.EngineAction5;
import com.dc.angry.cross.proxy.other.EnginePushListener;
import com.dc.angry.cross.proxy.task.EngineAwait;
import com.dc.angry.cross.proxy.task.EngineTask;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ProxyRegistry {

    /**
     * Keys are interface types and values are their proxy classes, one entry per key.
     */
    private static Map<Type, Type> typeMappings = new HashMap<>();

    static {
        // Nine built-in pairs, and each proxy class implements the interface it is registered
        // under.
        register(ITask.class, EngineTask.class);
        register(IAwait.class, EngineAwait.class);
        register(Action0.class, EngineAction0.class);
        register(Action1.class, EngineAction1.class);
        register(Action2.class, EngineAction2.class);
        register(Action3.class, EngineAction3.class);
        register(Action4.class, EngineAction4.class);
        register(Action5.class, EngineAction5.class);
        register(IPushService.IPushListener.class,EnginePushListener.class);
    }

    /**
     * The bound Class<? extends T> makes the compiler check that dstType implements srcType, and
     * registering the same srcType again replaces the earlier mapping.
     */
    public static <T> void register(Class<T> srcType, Class<? extends T> dstType) {
        typeMappings.put(srcType, dstType);
    }

    /**
     * Returns null for any type never registered. Matching uses equals, so a parameterized type is
     * not found under its raw class key.
     */
    public static Type lookup(Type type) {
        return typeMappings.get(type);
    }
}
