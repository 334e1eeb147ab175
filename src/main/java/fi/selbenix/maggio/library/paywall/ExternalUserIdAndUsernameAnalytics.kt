/*
 * Mirrors two stored user-profile values, the external user id and the username, from default
 * shared preferences into analytics attributes. start must run first: it stores the preferences,
 * registers a listener that reacts only to those two keys, and then syncs once. Each sync sets an
 * attribute when its value is non-empty and removes it otherwise.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.maggio.library.event.LibraryAnalytics

internal object ExternalUserIdAndUsernameAnalytics {
    private var preferences: SharedPreferences? = null
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * unreferenced listener could be collected.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Before start the preferences are null, so both reads give null and both attributes are
     * removed.
     */
    internal fun updateExternalUserIdInAnalytics() {
        val externalUserId = preferences?.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
        val username = preferences?.getString("fi.selbenix.maggio.library.UserProfile.USERNAME", null)
        // An empty string is treated like a missing value, so "" removes the attribute instead of
        // sending it.
        if (!externalUserId.isNullOrEmpty()) {
            LibraryAnalytics.addExternalAttributes(mapOf(Pair("PublisherExternalUserId",
                                                              externalUserId)))
        } else {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserId")
        }

        if (!username.isNullOrEmpty()) {
            LibraryAnalytics.addExternalAttributes(mapOf(Pair("Username",
                                                              username)))
        } else {
            LibraryAnalytics.removeExternalAttribute("Username")
        }
    }

    fun start(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)

        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "fi.selbenix.maggio.library.UserProfile.externalUserId",
                "fi.selbenix.maggio.library.UserProfile.USERNAME" -> {
                    updateExternalUserIdInAnalytics()
                }

            }
        }
        preferences?.registerOnSharedPreferenceChangeListener(listener)

        updateExternalUserIdInAnalytics()
    }
}
