/*
 * Sends await requests to the engine, passing the Java callback as one argument.
 */
package com.dc.angry.cross.proxy.task;

import com.dc.angry.base.arch.IType;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineTask extends EngineProxy implements ITask {

    /**
     * The callback is tagged with IType.merge of IAwait and the task's first type argument. For
     * example, a task whose first type argument is String labels the callback from IAwait and
     * String.
     */
    @Override
    public void await(IAwait await) {
        invoke("await", new TypedValue(IType.merge(IAwait.class, currentType.getGenericTypes()[0]), await));
    }
}
