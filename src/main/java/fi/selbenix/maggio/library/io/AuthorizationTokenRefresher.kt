/*
 * Exchanges the user's current authorization for a refreshed token through a POST to the token
 * service and stores the new token in the UserProfile. refresh builds the URL from the identifier
 * provider, attaches the existing authorization as a header and queues the download; the listener
 * then decodes the body, extracts "refreshed_token" and reports the outcome through the completion
 * callback.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile

import java.net.URL
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

internal class AuthorizationTokenRefresher(
    private val downloadQueue: IUrlDownloadQueue,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> String
) {
    /**
     * Returns null instead of throwing when the body is not a JSON object.
     */
    private fun getJSONResponse(jsonResponse: String?): JSONObject? {
        try {
            return JSONObject(jsonResponse)
        } catch (exception: JSONException) {
            return null
        }
    }

    /**
     * Null when there is no response object or it has no "refreshed_token" value.
     */
    private fun getAuthToken(jsonResponse: JSONObject?): String? {
        var authToken: String? = null

        jsonResponse?.let {
            try {
                authToken = it.getString("refreshed_token")
            } catch (exception: JSONException) {
            }
        }
        return authToken
    }

    /**
     * Completion is called exactly once: false for a bad URL, missing authorization, transport
     * failure, a status other than 200 or 206, or no token; true only after the new token is
     * stored. The identifier is inserted into the query unencoded.
     */
    fun refresh(completion: (success: Boolean) -> Unit) {
        val serviceUrl: URL
        try {
            serviceUrl = URL("https://appdata.vendor.example/auth/v1/refreshtoken?identifier=${authorizationIdentifierProvider()}")
        } catch (urlException: Exception) {
            Log.error(urlException)
            completion(false)
            return
        }

        val serviceCall = downloadQueue.urlDownloadFactory.downloadToMemory(serviceUrl)
        serviceCall.requestMethod = URLDownload.RequestMethod.POST

        // Without an existing authorization the request is built but never queued.
        val authorization = userProfile.authorization
        if (authorization != null) {
            serviceCall.setRequestHeader("Authorization", authorization)
        } else {
            Log.error("There is no authorization to be refreshed")
            completion(false)
            return
        }

        serviceCall.setListener(object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, success: Boolean, exception: Exception?) {

                // Check if the call was successful
                if (!success || (completedDownload.httpStatusCode != 200 && completedDownload.httpStatusCode != 206)) {
                    completion(false)
                    return
                }
                // The body is decoded as UTF-8 before JSON parsing.
                val jsonResponse = String(completedDownload.downloadedBytes!!, Charset.forName("UTF-8"))
                val jsonObjectResponse = getJSONResponse(jsonResponse)

                // Check whether we could extract a refreshed token from the JSON Object
                val newToken = getAuthToken(jsonObjectResponse)
                if (newToken != null) {
                    // The token is stored before completion runs, so callers see the new
                    // authorization right away.
                    userProfile.setTokenAuthorization(newToken)
                    completion(true)
                } else {
                    completion(false)
                }
            }
        })

        // The request runs asynchronously; completion comes later from the listener.
        downloadQueue.queueDownload(serviceCall)
    }
}
