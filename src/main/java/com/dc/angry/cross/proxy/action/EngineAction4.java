/*
 * Sends the four callback arguments to the engine as "call". Each argument is paired with the type
 * argument at the same index in the current type, so setCurrentType must have supplied a type with
 * at least four type arguments.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action4;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineAction4<T, T1, T2, T3> extends EngineProxy implements Action4<T, T1, T2, T3> {

    @Override
    public void call(T t0, T1 t1, T2 t2, T3 t3) {
        invoke("call",
                new TypedValue(currentType.getGenericTypes()[0], t0),
                new TypedValue(currentType.getGenericTypes()[1], t1),
                new TypedValue(currentType.getGenericTypes()[2], t2),
                new TypedValue(currentType.getGenericTypes()[3], t3)
        );
    }
}
