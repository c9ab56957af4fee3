/*
 * Downloads a file through OkDownloader, either from a single address or from a sequence of signed
 * CDN addresses tried one after another until one of them succeeds. Both public entry points
 * return ITask objects whose await launches a coroutine on Dispatchers.Default, and each attempt
 * suspends in downloadInternal until the download listener resumes it with a Try. Every started
 * download hands its cancel handle to onDownloadStart, so the caller can stop the attempt that is
 * currently running. In the chain, a CANCEL result ends everything at once, while a FAILED result
 * moves on to the next signer.
 */
package com.dc.angry.inner.service.external

import com.dc.angry.api.service.external.INetService
import com.dc.angry.base.arch.Try
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.inner.cdn.UrlSigner
import com.dc.angry.utils.log.Agl
import com.dc.ee.okdownloader.OkDownloader
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetDownloader {

    companion object {

        /**
         * 下载多个 cdn 地址 , 成功一个 ( 任意一个返回了正确结果 ) 即停止再尝试下载
         */
        @JvmStatic
        fun downloadChain (
            processorIterator : Iterator<UrlSigner>,
            info    : INetService.DownloadInfo,
            onDownloadStart : Action1<Action0>,
            onProcess       : Action1<INetService.DownloadProgress>
        ) : ITask<Try<Boolean,INetService.DownloadError>> {
            // The chain task goes through Tasker.from(...).toTask() before it is returned, whereas
            // download returns its DownloadTask without that wrapping.
            val task : ITask<Try<Boolean,INetService.DownloadError>> = ProcessorChainTask(processorIterator,onProcess,info,onDownloadStart)
            return Tasker.from(task).toTask()
        }

        @JvmStatic
        fun download (
            info    : INetService.DownloadInfo,
            onDownloadStart : Action1<Action0>,
            onProcess       : Action1<INetService.DownloadProgress>
        ) : ITask<Try<Boolean,INetService.DownloadError>> {
            return DownloadTask(info,onDownloadStart,onProcess)
        }

        /**
         * @param info : 原始下载信息
         * @param onDownloadStart : 触发外层取消下载操作
         * @param onProcess : 下载过程回调
         */
        private suspend fun downloadInternal (
            info : INetService.DownloadInfo,
            onDownloadStart : Action1<Action0>,
            onProcess       : Action1<INetService.DownloadProgress>
        ) : Try<Boolean,INetService.DownloadError> = suspendCoroutine {

            // The listener is the only place the continuation resumes: success gives
            // Try(true,null), and failure gives Try(false,error), with reason CANCEL only for
            // DOWNLOAD_CANCELLED and FAILED for any other reason. A continuation may be resumed
            // only once, so the downloader must call exactly one terminal callback per download.
            val downloadCancel = OkDownloader.get().download(
                info.savePath , info.fileName , info.downloadPath , 4096,
                object : OkDownloader.OnDownloadListener {
                    override fun onDownloadSuccess(s: String) {
                        Agl.lm("NetService onDownloadSuccess s = $s")
                        it.resume(Try(true,null))
                    }

                    override fun onDownloading(current: Long, total: Long) {
                        // Progress is forwarded to the caller before it is logged, and it is never
                        // passed back into the Try result.
                        onProcess.call(INetService.DownloadProgress(current,total))
                        Agl.lm("NetService onDownloading current = $current, total = $total")
                    }

                    override fun onDownloadFailed(downloadEx: OkDownloader.DownloadEx) {
                        Agl.lm("NetService onDownloadFailed downloadEx = ${downloadEx.message}")
                        when (downloadEx.reason){
                            OkDownloader.DownloadEx.FailedReason.DOWNLOAD_CANCELLED -> {
                                it.resume(Try(false,INetService.DownloadError(INetService.DownloadError.Reason.CANCEL,downloadEx.toString())))
                            }
                            else -> {
                                it.resume(Try(false,INetService.DownloadError(INetService.DownloadError.Reason.FAILED,downloadEx.toString())))

                            }
                        }
                    }
                })
            // This runs after download() returns, once per attempt, so a chain gives the caller a
            // new cancel handle for every signer it tries.
            onDownloadStart.call(CancelAction(downloadCancel))
        }

        private class ProcessorChainTask(
            private val processorIterator  : Iterator<UrlSigner>,
            private val onProcess  : Action1<INetService.DownloadProgress>,
            private val originalInfo  : INetService.DownloadInfo,
            private val onDownloadStart  : Action1<Action0>
        ) : ITask<Try<Boolean,INetService.DownloadError>> {

            override fun await(awaiter: IAwait<Try<Boolean, INetService.DownloadError>>) {
                CoroutineScope(Dispatchers.Default).launch {
                    // Holds the error from the most recent failed attempt and stays null if the
                    // iterator was empty.
                    var e : INetService.DownloadError? = null
                    while (processorIterator.hasNext()) {
                        val next = processorIterator.next()
                        // The (-1,-1) progress is reported before every attempt, ahead of any real
                        // byte counts from that attempt.
                        onProcess.call(INetService.DownloadProgress(-1,-1))

                        // A fresh DownloadInfo is built for each attempt, so
                        // originalInfo.downloadPath stays unsigned and each signer signs the
                        // original path rather than a path another signer has already signed. Only
                        // these three fields are copied.
                        val newInfo = INetService.DownloadInfo().apply {
                            this.downloadPath   = next.sign(originalInfo.downloadPath)
                            this.fileName       = originalInfo.fileName
                            this.savePath       = originalInfo.savePath
                        }
                        Agl.lm("NetService downloadInternal authedUrl = ${newInfo.downloadPath}")

                        val t = downloadInternal(newInfo,onDownloadStart,onProcess)
                        // Example with signers A, B and C: if A fails with FAILED and B succeeds,
                        // the awaiter gets Try(true,null) and C is never signed. If A returns
                        // CANCEL instead, B is never tried.
                        if (t.`val`){
                            // return@launch skips the rest of the loop and the final failure
                            // report, so the awaiter is called only once.
                            awaiter.onSuccess(Try(true,null));return@launch
                        }else {
                            e = t.err!!
                            if (t.err!!.reason == INetService.DownloadError.Reason.CANCEL) {
                                awaiter.onSuccess(Try(false,INetService.DownloadError(INetService.DownloadError.Reason.CANCEL,t.err!!.info)));return@launch
                            }
                        }
                    }
                    // Only the last failure's info is reported (none when there was no signer to
                    // try), and its reason is always FAILED, whatever the earlier attempts returned.
                    awaiter.onSuccess(Try(false,INetService.DownloadError(INetService.DownloadError.Reason.FAILED,e?.info)))
                }
            }
        }

        // 单个 down load
        private class DownloadTask(
            private val info: INetService.DownloadInfo,
            private val onDownloadStart: Action1<Action0>,
            private val onProcess: Action1<INetService.DownloadProgress>

        ) : ITask<Try<Boolean, INetService.DownloadError>> {

            override fun await(awaiter: IAwait<Try<Boolean, INetService.DownloadError>>) {
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        val t = downloadInternal(info,onDownloadStart,onProcess)
                        awaiter.onSuccess(t)
                    }catch (e:Throwable){
                        awaiter.onError(e)
                    }
                }
            }
        }

        /**
         * Adapts OkDownloader's cancel handle to the Action0 type that onDownloadStart expects.
         */
        private class CancelAction(
            private val cancel : OkDownloader.OnDownloadCancel
        ) : Action0{
            override fun call() {
                cancel.cancel()
            }
        }

    }
}
