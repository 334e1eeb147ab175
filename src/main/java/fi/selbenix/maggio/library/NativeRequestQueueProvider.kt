/*
 * Holds one download queue, which configure must create before nativeRequestQueue is read.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownloadQueue

object NativeRequestQueueProvider {

    /**
     * Reading before configure throws IllegalStateException, and calling configure again replaces
     * the queue.
     */
    val nativeRequestQueue: IUrlDownloadQueue get() =
        _requestQueue ?: throw IllegalStateException("Instance not configured")

    private var _requestQueue: IUrlDownloadQueue? = null

    fun configure(context: Context) {
        val queueName = "Native request queue"
        _requestQueue = URLDownloadQueue(queueName, context)
    }
}
