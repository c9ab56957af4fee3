/*
 * Callback contract for an awaited task, receiving a disposable handle, a success value or an
 * error.
 */
package com.dc.angry.base.task;

import android.support.annotation.NonNull;

import com.dc.angry.base.task.api.IDisposable;

public interface IAwait<T> {

    void onSubscribe(@NonNull IDisposable disposable);

    void onSuccess(T t);

    void onError(Throwable e);
}
