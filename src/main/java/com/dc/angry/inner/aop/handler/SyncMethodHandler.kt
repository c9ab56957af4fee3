package com.dc.angry.inner.aop.handler

import com.dc.angry.api.aop.ano.Aop
import com.dc.angry.api.aop.interfaces.IInvokeHandler
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.api.IDisposable
import java.lang.reflect.Method
import java.util.Collections
import java.util.HashSet

/**
 * Allows one in-flight call per Method, tracked in a companion set shared by every handler
 * instance and guarded by that set.
 */
internal class SyncMethodHandler : IInvokeHandler {

    companion object {

        // 正在执行中的方法，用于拦截重复调用
        // The set is its own lock, for every handler and for the task threads that free a method.
        val inFlightMethods: MutableSet<Method> = Collections.synchronizedSet(HashSet<Method>())
    }

    override fun handleBefore(aop: Aop, context: IInvokeHandler.InvokeContext): Boolean {
        // A repeat call is flagged but not added again, so only the first call's completion frees
        // the method.
        synchronized(inFlightMethods) {
            if (inFlightMethods.contains(context.`val`.method)) {
                context.syncErr = true
                return true
            }
            inFlightMethods.add(context.`val`.method)
            return false
        }
    }

    @Synchronized
    override fun handleAfter(aop: Aop, context: IInvokeHandler.InvokeContext) {

        if (context.syncErr) {
            context.exception = IInvokeHandler.SyncMethodException(951, "上次的支付事件未消耗")
            return
        }
        val method = context.`val`.method

        // ITask results stay locked until the task settles; any other return type, or a call
        // that threw (no task to wait for), releases immediately.
        if (method.returnType == ITask::class.java && context.exception == null) {
            val task = context.returnValue as ITask<Any>
            context.returnValue = TaskWrapper<Any>(task, context)
        } else {
            inFlightMethods.remove(context.`val`.method)
        }

    }


    // 异步任务结束后才释放方法
    class TaskWrapper<T>(private val task: ITask<Any>, private val context: IInvokeHandler.InvokeContext): ITask<Any> {
        override fun await(aWaiter: IAwait<Any>?) {
            task.await(object : IAwait<Any> {
                override fun onSubscribe(disposable: IDisposable) {

                }

                // Both outcomes release the method, so a failed task does not block later calls.
                override fun onSuccess(value: Any) {
                    aWaiter?.onSuccess(value)
                    inFlightMethods.remove(context.`val`.method)
                }

                override fun onError(e: Throwable) {
                    inFlightMethods.remove(context.`val`.method)
                    aWaiter?.onError(e)
                }
            })
        }
    }
}
