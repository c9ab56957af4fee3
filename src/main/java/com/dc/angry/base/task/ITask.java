package com.dc.angry.base.task;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.task.api.IDisposable;

/**
 * A lazy, cold piece of work giving one value or one error. Nothing runs until await is called,
 * and each await runs the work anew. Chains are built with Tasker.
 */
public interface ITask<T> {

    /**
     * Runs the work. The awaiter gets its IDisposable first, then onSuccess or onError.
     */
    void await(IAwait<T> awaiter);

    /**
     * Runs the work and hands the value to onSuccess; an error is dropped.
     */
    default void await(Action1<T> onSuccess) {
        await(onSuccess, null);
    }

    /**
     * Runs the work and hands the value to onSuccess or the error to onError (either may be null).
     */
    default void await(Action1<T> onSuccess, Action1<Throwable> onError) {
        await(new IAwait<T>() {
            @Override
            public void onSubscribe(IDisposable disposable) {
            }

            @Override
            public void onSuccess(T t) {
                if (onSuccess != null) {
                    onSuccess.call(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (onError != null) {
                    onError.call(e);
                }
            }
        });
    }
}
