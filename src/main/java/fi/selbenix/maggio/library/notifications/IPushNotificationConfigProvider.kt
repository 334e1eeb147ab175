package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

/**
 * Where push handling gets its configuration, its data handler and the data keys of a message.
 */
interface IPushNotificationConfigProvider {
    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler

    fun getPushNotificationConfig(): PushNotificationsConfiguration?

    fun getPushNotificationDataKeys(): Array<String>
}

/**
 * Acts on a push message's data.
 */
interface PushNotificationDataHandler {
    fun handleNotification(data: Map<String, String>)
}

enum class RequestType {
    REGISTER,
    DEREGISTER,
    ACKNOWLEDGE,
}
