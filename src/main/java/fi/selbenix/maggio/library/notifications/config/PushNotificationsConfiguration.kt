package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

/**
 * The app config's push_notifications_configuration: the app id sent with registrations and
 * acknowledgements, where they are POSTed, and the topics.
 */
class PushNotificationsConfiguration(
    @SerializedName("app_id")
    val appId: String = "",
    @SerializedName("registration_url")
    val registrationUrl: String? = null,
    @SerializedName("acknowledgement_url")
    val acknowledgementUrl: String? = null,
    @SerializedName("topics")
    val topics: Array<PushNotificationTopic> = emptyArray(),
)
