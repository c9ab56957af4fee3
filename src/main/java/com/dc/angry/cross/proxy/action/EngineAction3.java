/*
 * Sends the three callback arguments to the engine as "call". Argument i is tagged with the
 * current type's type argument i, so that type must declare at least three type arguments or
 * indexing fails.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineAction3<T, T1, T2> extends EngineProxy implements Action3<T, T1, T2> {

    @Override
    public void call(T t0, T1 t1, T2 t2) {
        invoke("call",
                new TypedValue(currentType.getGenericTypes()[0], t0),
                new TypedValue(currentType.getGenericTypes()[1], t1),
                new TypedValue(currentType.getGenericTypes()[2], t2)
        );
    }
}
