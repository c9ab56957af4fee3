package com.dc.angry.base.task;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.arch.func.Func2;
import com.dc.angry.base.task.api.IDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds tasks as chains of steps. A chain is lazy and cold: nothing runs until await, and every
 * await runs the whole chain anew. A step gets the value of the step before it; an error (thrown
 * by a step, or given to an IAwait) skips the following steps up to the next doOnError, retryWhen
 * or the subscriber. After the subscriber disposes its IDisposable no step starts; the outcome of
 * the work under way (such as the result of a cancel that dispose ran) still reaches it once.
 *
 * Func1<R, P> and Func2<R, P1, P2> name their result type first.
 */
public class Tasker<T> implements ITask<T> {

    /**
     * One run of a chain: the subscription it belongs to, and whether it repeats an earlier run
     * (after retryWhen or repeatWithReset).
     */
    private static final class Run {
        final Subscription sub;
        final boolean retry;

        Run(Subscription sub, boolean retry) {
            this.sub = sub;
            this.retry = retry;
        }

        Run asRetry() {
            return retry ? this : new Run(sub, true);
        }
    }

    /**
     * The work of a chain up to some step: it runs and hands its outcome to down.
     */
    private interface Source<T> {
        void run(Run run, IAwait<T> down);
    }

    private final Source<T> source;

    private Tasker(Source<T> source) {
        this.source = source;
    }

    // ------------------------------------------------------------------ starting a chain

    /**
     * A chain that starts with the value null.
     */
    public static <T> Tasker<T> empty() {
        return new Tasker<>((run, down) -> down.onSuccess(null));
    }

    /**
     * A chain that starts with value.
     */
    public static <T> Tasker<T> just(T value) {
        return new Tasker<>((run, down) -> down.onSuccess(value));
    }

    /**
     * A chain that starts with the value func gives, called on every run; a throw becomes the
     * error.
     */
    public static <T> Tasker<T> just(Func0<T> func) {
        return Tasker.<Object>empty().map(ignored -> func.call());
    }

    /**
     * A chain that starts with the outcome of task.
     */
    public static <T> Tasker<T> from(ITask<T> task) {
        return new Tasker<>((run, down) -> subscribe(run, task, down));
    }

    /**
     * A chain that starts with the outcome of the task func gives, called on every run; a throw
     * becomes the error.
     */
    public static <T> Tasker<T> from(Func0<ITask<T>> func) {
        return Tasker.<Object>empty().taskMap(ignored -> func.call());
    }

    /**
     * A task that gives value.
     */
    public static <T> ITask<T> success(T value) {
        return just(value);
    }

    /**
     * A task that fails with error.
     */
    public static <T> ITask<T> error(Throwable error) {
        return new Tasker<>((run, down) -> down.onError(error));
    }

    // ------------------------------------------------------------------ steps

    /**
     * Turns the value into func's result.
     */
    public <R> Tasker<R> map(Func1<R, T> func) {
        return detect((value, retry) -> func.call(value));
    }

    /**
     * Goes on with the outcome of the task func makes from the value.
     */
    public <R> Tasker<R> taskMap(Func1<ITask<R>, T> func) {
        return next((run, value, down) -> {
            ITask<R> task;
            try {
                task = func.call(value);
            } catch (Throwable e) {
                down.onError(e);
                return;
            }
            subscribe(run, task, down);
        });
    }

    /**
     * Hands the value and an IAwait to hook, which completes the IAwait when it likes, from any
     * thread. Only the first outcome given to the IAwait counts; a throw from hook before that
     * becomes the error.
     */
    public <R> Tasker<R> hookMap(Action2<T, IAwait<R>> hook) {
        return hookMap((value, await, disposable) -> hook.call(value, await));
    }

    /**
     * As hookMap, and hook also gets the subscription's IDisposable, so it can register with
     * IDisposable.action how to stop its work when the subscriber disposes.
     */
    public <R> Tasker<R> hookMap(Action3<T, IAwait<R>, IDisposable> hook) {
        return next((run, value, down) -> {
            Once<R> once = new Once<>(down);
            try {
                hook.call(value, once, run.sub);
            } catch (Throwable e) {
                once.fail(e);
            }
        });
    }

    /**
     * Passes the value through func, which also learns whether this run repeats an earlier one
     * (after retryWhen or repeatWithReset). func may throw to fail the chain.
     */
    public <R> Tasker<R> detect(Func2<R, T, Boolean> func) {
        return next((run, value, down) -> {
            R result;
            try {
                result = func.call(value, run.retry);
            } catch (Throwable e) {
                down.onError(e);
                return;
            }
            down.onSuccess(result);
        });
    }

    /**
     * On an error, goes on with the outcome of the task func makes from it: a success recovers,
     * an error replaces the old one. A value passes by untouched.
     */
    public Tasker<T> doOnError(Func1<ITask<T>, Throwable> func) {
        return doOnError(Throwable.class, func::call);
    }

    /**
     * As doOnError, for errors of type cls only; other errors pass by untouched.
     */
    public <E extends Throwable> Tasker<T> doOnError(Class<E> cls, Func1<ITask<T>, E> func) {
        Source<T> up = source;
        return new Tasker<>((run, down) -> up.run(run, new IAwait<T>() {
            @Override
            public void onSubscribe(IDisposable disposable) {
            }

            @Override
            public void onSuccess(T value) {
                down.onSuccess(value);
            }

            @Override
            public void onError(Throwable error) {
                if (run.sub.isDisposed()) {
                    return;
                }
                if (!cls.isInstance(error)) {
                    down.onError(error);
                    return;
                }
                ITask<T> task;
                try {
                    task = func.call(cls.cast(error));
                } catch (Throwable e) {
                    down.onError(e);
                    return;
                }
                subscribe(run, task, down);
            }
        }));
    }

    /**
     * As retryWhen below, for a func that does not need the number of retries.
     */
    public <R> Tasker<T> retryWhen(Func1<ITask<R>, Throwable> func) {
        return retryWhen((error, retries) -> func.call(error));
    }

    /**
     * On an error, asks func with the error and the number of retries made so far (0 at the first
     * error). If func's task succeeds, the chain up to here runs again (as a repeat); if it fails,
     * its error goes on.
     */
    public <R> Tasker<T> retryWhen(Func2<ITask<R>, Throwable, Integer> func) {
        Source<T> up = source;
        return new Tasker<>((run, down) -> new Object() {
            int retries = 0;

            void attempt(Run current) {
                up.run(current, new IAwait<T>() {
                    @Override
                    public void onSubscribe(IDisposable disposable) {
                    }

                    @Override
                    public void onSuccess(T value) {
                        down.onSuccess(value);
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (run.sub.isDisposed()) {
                            return;
                        }
                        ITask<R> decision;
                        try {
                            decision = func.call(error, retries);
                        } catch (Throwable e) {
                            down.onError(e);
                            return;
                        }
                        runAgainOnSuccess(run, decision, down, () -> {
                            retries++;
                            attempt(current.asRetry());
                        });
                    }
                });
            }
        }.attempt(run));
    }

    /**
     * On a value, asks func with it. If func's task succeeds, the chain up to here runs again from
     * the start, as a repeat and with fresh state (retryWhen counts from 0 again); if it fails,
     * its error goes on. So the chain only ends through an error, which a later doOnError may
     * turn into a value.
     */
    public <R> Tasker<T> repeatWithReset(Func1<ITask<R>, T> func) {
        Source<T> up = source;
        return new Tasker<>((run, down) -> new Object() {
            void attempt(Run current) {
                up.run(current, new IAwait<T>() {
                    @Override
                    public void onSubscribe(IDisposable disposable) {
                    }

                    @Override
                    public void onSuccess(T value) {
                        if (run.sub.isDisposed()) {
                            return;
                        }
                        ITask<R> decision;
                        try {
                            decision = func.call(value);
                        } catch (Throwable e) {
                            down.onError(e);
                            return;
                        }
                        runAgainOnSuccess(run, decision, down, () -> attempt(current.asRetry()));
                    }

                    @Override
                    public void onError(Throwable error) {
                        down.onError(error);
                    }
                });
            }
        }.attempt(run));
    }

    /**
     * The steps after this one, and the subscriber, get the outcome on executor (a worker pool,
     * such as UIHandler.sub()).
     */
    public Tasker<T> runOnSubThread(Executor executor) {
        return deliverOn(executor);
    }

    /**
     * The steps after this one, and the subscriber, get the outcome on executor (the Android main
     * thread, such as UIHandler.main(), which posts to the main Looper).
     */
    public Tasker<T> runOnMainThread(Executor executor) {
        return deliverOn(executor);
    }

    /**
     * The chain as a task.
     */
    public ITask<T> toTask() {
        return this;
    }

    @Override
    public void await(IAwait<T> awaiter) {
        Subscription sub = new Subscription();
        awaiter.onSubscribe(sub);
        if (sub.isDisposed()) {
            return;
        }
        source.run(new Run(sub, false), new Once<>(awaiter));
    }

    /**
     * An IAwait that does nothing; subclass it to handle only the outcomes of interest.
     */
    public static class StubAwait<T> implements IAwait<T> {
        @Override
        public void onSubscribe(IDisposable disposable) {
        }

        @Override
        public void onSuccess(T t) {
        }

        @Override
        public void onError(Throwable e) {
        }
    }

    // ------------------------------------------------------------------ internals

    /**
     * What a step does with a value that reached it.
     */
    private interface Step<T, R> {
        void call(Run run, T value, IAwait<R> down);
    }

    /**
     * The chain with step added after it. Errors pass the step by, and a disposed subscription
     * stops the chain before the step.
     */
    private <R> Tasker<R> next(Step<T, R> step) {
        Source<T> up = source;
        return new Tasker<>((run, down) -> up.run(run, new IAwait<T>() {
            @Override
            public void onSubscribe(IDisposable disposable) {
            }

            @Override
            public void onSuccess(T value) {
                if (!run.sub.isDisposed()) {
                    step.call(run, value, down);
                }
            }

            @Override
            public void onError(Throwable e) {
                down.onError(e);
            }
        }));
    }

    private Tasker<T> deliverOn(Executor executor) {
        Source<T> up = source;
        return new Tasker<>((run, down) -> up.run(run, new IAwait<T>() {
            @Override
            public void onSubscribe(IDisposable disposable) {
            }

            @Override
            public void onSuccess(T value) {
                executor.execute(() -> down.onSuccess(value));
            }

            @Override
            public void onError(Throwable e) {
                executor.execute(() -> down.onError(e));
            }
        }));
    }

    /**
     * Runs decision within run (retryWhen, repeatWithReset): its success calls again, its error
     * goes to down.
     */
    private static <R, T> void runAgainOnSuccess(Run run, ITask<R> decision, IAwait<T> down, Action0 again) {
        subscribe(run, decision, new IAwait<R>() {
            @Override
            public void onSubscribe(IDisposable disposable) {
            }

            @Override
            public void onSuccess(R ignored) {
                again.call();
            }

            @Override
            public void onError(Throwable e) {
                down.onError(e);
            }
        });
    }

    /**
     * Runs task within run: disposing the run's subscription disposes task's, and task's outcome
     * goes to down. A throw from task.await before any outcome becomes the error.
     */
    private static <X> void subscribe(Run run, ITask<X> task, IAwait<X> down) {
        Once<X> once = new Once<>(down);
        try {
            task.await(new IAwait<X>() {
                @Override
                public void onSubscribe(IDisposable disposable) {
                    run.sub.action(disposable::dispose);
                }

                @Override
                public void onSuccess(X value) {
                    once.onSuccess(value);
                }

                @Override
                public void onError(Throwable e) {
                    once.onError(e);
                }
            });
        } catch (Throwable e) {
            once.fail(e);
        }
    }

    /**
     * Lets only the first outcome through to down.
     */
    private static final class Once<T> implements IAwait<T> {
        private final IAwait<T> down;
        private final AtomicBoolean done = new AtomicBoolean();

        Once(IAwait<T> down) {
            this.down = down;
        }

        @Override
        public void onSubscribe(IDisposable disposable) {
        }

        @Override
        public void onSuccess(T value) {
            if (done.compareAndSet(false, true)) {
                down.onSuccess(value);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (done.compareAndSet(false, true)) {
                down.onError(e);
            }
        }

        /**
         * A throw caught around code that had this IAwait: the error if no outcome was given yet.
         * Otherwise it came from the later steps or the subscriber, and is thrown on.
         */
        void fail(Throwable e) {
            if (done.compareAndSet(false, true)) {
                down.onError(e);
            } else {
                Tasker.<RuntimeException>sneakyThrow(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    /**
     * The IDisposable of one await.
     */
    private static final class Subscription implements IDisposable {
        private final List<Action0> actions = new ArrayList<>();
        private boolean disposed;

        @Override
        public void dispose() {
            List<Action0> toRun;
            synchronized (this) {
                if (disposed) {
                    return;
                }
                disposed = true;
                toRun = new ArrayList<>(actions);
                actions.clear();
            }
            for (Action0 action : toRun) {
                action.call();
            }
        }

        @Override
        public synchronized boolean isDisposed() {
            return disposed;
        }

        @Override
        public void action(Action0 onDispose) {
            boolean now;
            synchronized (this) {
                now = disposed;
                if (!now) {
                    actions.add(onDispose);
                }
            }
            if (now) {
                onDispose.call();
            }
        }
    }
}
