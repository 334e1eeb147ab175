package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import android.os.Handler
import android.os.Looper
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.BuildConfig

/**
 * Handles the external login callback: a VIEW intent whose link has the app's own scheme, the
 * host "login" and the query "token" (plus optional "username" and "external_user_id"). The token
 * is stored as the user's authorization. The result is posted to the main thread, after checkLoginIntent returns.
 */
class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val onLoginHandled: (Boolean) -> Unit
) {
    /**
     * Returns true when the intent is a login callback; the result then follows through the
     * callback.
     */
    fun checkLoginIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (intent.action != Intent.ACTION_VIEW || uri.scheme != BuildConfig.APPLICATION_ID || uri.host != LOGIN_HOST) {
            return false
        }
        val token = uri.getQueryParameter("token")
        val success = !token.isNullOrEmpty()
        if (success) {
            userProfile.setTokenAuthorization(token)
            uri.getQueryParameter("username")?.let { userProfile.setUserName(it) }
            uri.getQueryParameter("external_user_id")?.let { userProfile.setExternalUserId(it) }
        }
        Handler(Looper.getMainLooper()).post { onLoginHandled(success) }
        return true
    }

    companion object {
        const val LOGIN_HOST = "login"
    }
}
