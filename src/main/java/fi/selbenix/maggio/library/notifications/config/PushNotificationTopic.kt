package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

/**
 * A push topic the user can switch on or off in the settings.
 */
class PushNotificationTopic(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("default_enabled")
    val defaultEnabled: Boolean = true,
)
