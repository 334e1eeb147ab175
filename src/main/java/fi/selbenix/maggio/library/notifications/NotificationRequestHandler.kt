/*
 * Sends push-notification register, deregister and acknowledge requests as JSON POST bodies
 * through a shared download queue. Each public call wraps its body in a Request and passes it to
 * sendRequest, which looks up the target URL in the current push configuration. When no URL is
 * available, the request waits in an in-memory list until sendDeferredRequests retries it.
 * configure must set the download queue before any queued download runs, and downloads are built
 * and queued on the main thread.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder

import java.net.HttpURLConnection

import org.json.JSONObject

object NotificationRequestHandler {

    /**
     * Shared by all callers of this object; entries stay until sendDeferredRequests drains them,
     * and are lost if the process ends.
     */
    private val deferredRequests = mutableListOf<Request>()
    private val pushNotificationConfigProvider = PushNotificationConfigProviderHolder.getPushNotificationConfigProvider()

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    private fun getRequestUrl(requestType: RequestType): String? {
        val config = pushNotificationConfigProvider.getPushNotificationConfig() ?: return null

        // Registration and deregistration share one endpoint, so the two request types differ only
        // in the body the caller supplies.
        val url = when (requestType) {
            RequestType.REGISTER -> config.registrationUrl
            RequestType.DEREGISTER -> config.registrationUrl
            RequestType.ACKNOWLEDGE -> config.acknowledgementUrl
        }
        return url
    }

    private fun queueDownload(request: Request, url: String) {
        Log.debug("Queueing request: $request")
        // The posted block runs later, so downloadQueue is read at that time; if configure has not
        // run by then, the lateinit access throws.
        Handler(Looper.getMainLooper()).post {
            val urlObj = URLDownload.getUrlFromString(url)
            if (urlObj == null) {
                Log.warn("Invalid URL.")
                return@post
            }
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(urlObj)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            download.setBytesToUpload(request.body.toString().toByteArray(charset("UTF-8")))
            download.setListener(object : URLDownload.Listener() {
              override fun onCompletion(download: URLDownload, succeeded: Boolean, exception: Exception?) {
                // A request counts as sent only when the download reports success and the status
                // is one of the four listed 2xx codes. Every other outcome is only logged, and the
                // request is neither retried nor deferred again.
                when (val statusCode = download.httpStatusCode) {
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_PARTIAL -> {
                        if (succeeded) {
                            Log.debug("Request sent successfully: $request")
                        } else {
                            Log.debug("Sending request failed: $request")
                        }
                    }
                    else -> {
                        Log.debug("Sending request failed: $request")
                    }
                }
              }
            })
            downloadQueue.queueDownload(download)
        }
    }

    private fun sendRequest(request: Request) {
        val url = getRequestUrl(request.requestType)
        // let returns the non-null Unit from queueDownload, so the elvis branch runs only when no
        // URL was found.
        url?.let { queueDownload(request, it) } ?: deferRequestUntilUserProfileUpdate(request)
    }

    fun acknowledge(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.ACKNOWLEDGE, body))
    }

    private lateinit var downloadQueue: IUrlDownloadQueue

    fun configure(downloadQueue: IUrlDownloadQueue) {
        this.downloadQueue = downloadQueue
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Requests that still can't be sent are deferred again by sendRequest
            val requests = deferredRequests.toList()
            deferredRequests.clear()
            requests.forEach { sendRequest(it) }
        }
    }

    data class Request(val requestType: RequestType, val body: JSONObject)
}
