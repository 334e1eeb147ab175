/*
 * Supplies push-notification settings from the user profile, read anew on each call, along with a
 * NotificationDataForwarder as the data handler.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationConfigProvider(val userProfile: UserProfile) : IPushNotificationConfigProvider {

  override fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler {
    return NotificationDataForwarder(context)
  }

  override fun getPushNotificationConfig(): PushNotificationsConfiguration? {
    return userProfile.pushNotificationsConfiguration
  }

  /**
   * The combined array lists the issue downloader keys first, then the alert description keys.
   */
  override fun getPushNotificationDataKeys(): Array<String> {
    return NotificationIssueDownloader.dataKeys + NotificationAlertDescription.dataKeys
  }
}
