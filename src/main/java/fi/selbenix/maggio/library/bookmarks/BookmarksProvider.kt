package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * The signed-in user's bookmarks, fetched from the config's bookmarks address with the user's
 * authorization and kept in preferences as the server's JSON
 * ({"bookmarks": [{"issue_uuid": ..., "page_number": ...}]}). An expired authorization is
 * refreshed once and the fetch retried.
 */
internal class BookmarksProvider(
    private val url: URL,
    private val networking: IAppdataNetworking,
    private val preferences: SharedPreferences,
    val userProfile: UserProfile,
    private val authorizationTokenRefresher: AuthorizationTokenRefresher,
) {
    /** A bookmarked page: the issue and its page number (from 1). */
    class Bookmark(val issueUuid: UUID, val pageNumber: Int)

    fun refresh() = fetch(retryAfterRefresh = true)

    /** The stored bookmarks, in the server's order; none before the first fetch or when it does not parse. */
    fun bookmarks(): List<Bookmark> {
        val json = preferences.getString(KEY_BOOKMARKS, null) ?: return emptyList()
        return try {
            val list = JSONObject(json).getJSONArray("bookmarks")
            (0 until list.length()).map { list.getJSONObject(it) }
                .map { Bookmark(UUID.fromString(it.getString("issue_uuid")), it.getInt("page_number")) }
        } catch (e: JSONException) {
            emptyList()
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }

    private fun fetch(retryAfterRefresh: Boolean) {
        val authorization = userProfile.authorization ?: return
        val call = networking.urlDownloadFactory.downloadToMemory(url)
        call.setRequestHeader("Authorization", authorization)
        call.listener = object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, success: Boolean, exception: Exception?) {
                val status = completedDownload.httpStatusCode
                if (success && status == 200) {
                    val body = completedDownload.downloadedBytes ?: return
                    preferences.edit().putString(KEY_BOOKMARKS, String(body, Charset.forName("UTF-8"))).apply()
                } else if (status == 401 && retryAfterRefresh) {
                    authorizationTokenRefresher.refresh { refreshed -> if (refreshed) fetch(retryAfterRefresh = false) }
                }
            }
        }
        networking.queueDownload(call)
    }

    companion object {
        const val KEY_BOOKMARKS = "fi.selbenix.maggio.library.bookmarks.BOOKMARKS"
    }
}

/**
 * The bookmarks of the current config; LibraryActivity configures it when the config has a
 * bookmarks address. There are bookmarks only while a user is signed in.
 */
internal object BookmarksProviderHolder {
    private var provider: BookmarksProvider? = null

    fun configure(
        url: URL,
        networking: IAppdataNetworking,
        preferences: SharedPreferences,
        userProfile: UserProfile,
        authorizationTokenRefresher: AuthorizationTokenRefresher,
    ) {
        provider = BookmarksProvider(url, networking, preferences, userProfile, authorizationTokenRefresher)
    }

    fun bookmarksProvider(): BookmarksProvider? = provider?.takeIf { it.userProfile.isAuthenticated }
}
