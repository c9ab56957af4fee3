/*
 * Sends call(value) to the engine as "call", tagging the value with the first type argument of the
 * current type, so that type needs at least one argument.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineAction1<T> extends EngineProxy implements Action1<T> {

    @Override
    public void call(T value) {
        invoke("call", new TypedValue(currentType.getGenericTypes()[0], value));
    }
}
