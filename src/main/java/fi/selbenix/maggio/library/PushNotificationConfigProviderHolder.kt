/*
 * A single process-wide slot for the push notification config provider. Configure stores the
 * provider, and each later read returns it, so configure has to run before the first read. A
 * second configure call replaces the earlier provider.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider

/**
 * Holds the push notification config provider set at app start.
 */
object PushNotificationConfigProviderHolder {
    private var provider: IPushNotificationConfigProvider? = null

    fun configure(pushNotificationConfigProvider: IPushNotificationConfigProvider) {
        provider = pushNotificationConfigProvider
    }

    /**
     * With no configure call yet, this throws IllegalStateException rather than returning null.
     */
    fun getPushNotificationConfigProvider(): IPushNotificationConfigProvider =
        provider ?: throw IllegalStateException("PushNotificationConfigProviderHolder is not configured")
}
