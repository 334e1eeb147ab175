package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single

/**
 * Wraps downloads of a queue as Singles. A completed HTTP exchange succeeds whatever its status
 * (the caller checks statusCode); a failed exchange errors. Disposing cancels the download.
 */
class URLSingleFactory(private val queue: IUrlDownloadQueue) {

    class Response(val statusCode: Int, val bytes: ByteArray)

    fun makeMemorySingle(request: URLDownloadRequest): Single<Response> = Single.create { emitter ->
        val download = queue.urlDownloadFactory.downloadToMemory(request.url)
        download.setConnectTimeout(request.timeoutIntervalMS)
        download.setReadTimeout(request.timeoutIntervalMS)
        download.setCallTimeout(request.timeoutIntervalMS)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                if (success) {
                    emitter.onSuccess(Response(download.httpStatusCode, download.downloadedBytes ?: ByteArray(0)))
                } else {
                    emitter.tryOnError(e ?: Exception("Download failed: ${request.url}"))
                }
            }
        })
        emitter.setCancellable { download.cancel() }
        queue.queueDownload(download)
    }
}
