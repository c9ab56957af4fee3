/*
 * Error handler that turns any IgnoreException into a successful Unit task, so a chain ending in
 * an ignored case finishes as success; the exception itself is never read.
 */
package com.dc.angry.gateway.router

import com.dc.angry.base.arch.func.Func1
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.exception.IgnoreException

/**
 * 忽略某些异常
 */
internal object IgnoreRecoverFunc : Func1<ITask<Unit>, IgnoreException> {

    override fun call(e: IgnoreException): ITask<Unit> {
        return recover(e)
    }

    private fun recover(e: IgnoreException): ITask<Unit> {
        return Tasker.success(Unit)
    }
}
