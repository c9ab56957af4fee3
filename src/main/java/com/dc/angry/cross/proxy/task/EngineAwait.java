/*
 * Forwards completion callbacks to the engine under the same method names.
 */
package com.dc.angry.cross.proxy.task;

import android.support.annotation.NonNull;

import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.api.IDisposable;
import com.dc.angry.cross.processor.api.IDataConverter.TypedValue;
import com.dc.angry.cross.proxy.EngineProxy;

public class EngineAwait<T> extends EngineProxy implements IAwait<T> {

    /**
     * Only the success value depends on the await's type argument, which is read from index 0 of
     * the current type.
     */
    @Override
    public void onSuccess(T value) {
        invoke("onSuccess", new TypedValue(currentType.getGenericTypes()[0], value));
    }

    /**
     * The error and the subscription handle are tagged with their fixed declared classes, so these
     * two calls do not read currentType.
     */
    @Override
    public void onError(Throwable throwable) {
        invoke("onError", new TypedValue(Throwable.class, throwable));
    }

    @Override
    public void onSubscribe(@NonNull IDisposable disposable) {
        invoke("onSubscribe", new TypedValue(IDisposable.class, disposable));
    }
}
