package fi.selbenix.maggio.library.notifications

import android.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's messaging service: a message goes to the NotificationsManager, a new token is stored
 * (push_instance_token) and registered.
 */
class MaggioMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        NotificationsManagerHolder.notificationsManager.processMessage(message)
    }

    override fun onNewToken(token: String) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString(PushNotificationRegisterer.TOKEN_KEY, token).apply()
        NotificationsManagerHolder.notificationsManager.updateRegistration()
    }
}
