package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the messaging token (pref push_instance_token, stored by the messaging service) with
 * the push server, with the enabled topics: the topic's default unless the user overrode it. With
 * user-visible notifications switched off the token is deregistered. A request is sent only when
 * its body differs from the last one sent. Once the push configuration is known, requests held
 * back without it are sent.
 */
class PushNotificationRegisterer(private val context: Context, private val application: Application) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun updateRegistrationIfNeeded() {
        val config = PushNotificationConfigProviderHolder.getPushNotificationConfigProvider().getPushNotificationConfig() ?: return
        // Requests made before the push configuration was known can go now.
        NotificationRequestHandler.sendDeferredRequests()
        val token = preferences.getString(TOKEN_KEY, null) ?: return
        val userProfile = UserProfile.newInstance(context) ?: return
        val overrides = userProfile.pushTopicEnableOverrides() ?: emptyMap()
        val enabled = userProfile.areUserVisiblePushNotificationsEnabled()
        val topics = JSONArray()
        config.topics.forEach { topic ->
            val id = topic.id ?: return@forEach
            if (overrides[id] ?: topic.defaultEnabled) topics.put(id)
        }
        val body = JSONObject()
            .put("app_id", config.appId)
            .put("firebase_registration_id", token)
            .put("platform", "android")
            .put("topics", topics)
        val sent = (if (enabled) "register:" else "deregister:") + body
        if (sent == preferences.getString(LAST_SENT_KEY, null)) return
        if (enabled) NotificationRequestHandler.registerToken(body) else NotificationRequestHandler.deregisterToken(body)
        preferences.edit().putString(LAST_SENT_KEY, sent).apply()
    }

    companion object {
        const val TOKEN_KEY = "push_instance_token"
        private const val LAST_SENT_KEY = "fi.selbenix.maggio.library.notifications.lastRegistration"
    }
}
