/*
 * Sends call(value, value1) to the engine as "call", tagging each argument with the type argument
 * at the same position. For example, with Action2<String, Integer>, value is tagged String and
 * value1 is tagged Integer.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineAction2<T, T1> extends EngineProxy implements Action2<T, T1> {

    @Override
    public void call(T value, T1 value1) {
        invoke("call", new TypedValue(currentType.getGenericTypes()[0], value), new TypedValue(currentType.getGenericTypes()[1], value1));
    }
}
