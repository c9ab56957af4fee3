/*
 * Sends the five callback arguments to the engine as "call". Each argument is tagged with the type
 * argument at the same index in the current type. Indexes 0 through 4 are read, so that type must
 * carry at least five type arguments, and it must be set before the first call.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action5;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineAction5<T0, T1, T2, T3, T4> extends EngineProxy implements Action5<T0, T1, T2, T3, T4> {
    @Override
    public void call(T0 t0, T1 t1, T2 t2, T3 t3, T4 t4) {
        invoke("call",
                new TypedValue(currentType.getGenericTypes()[0], t0),
                new TypedValue(currentType.getGenericTypes()[1], t1),
                new TypedValue(currentType.getGenericTypes()[2], t2),
                new TypedValue(currentType.getGenericTypes()[3], t3),
                new TypedValue(currentType.getGenericTypes()[4], t4)
        );
    }
}
