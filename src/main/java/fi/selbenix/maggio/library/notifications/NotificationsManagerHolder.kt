/*
 * Holds one app-wide NotificationsManager; reading it before configure throws, and each configure
 * call replaces it with a manager bound to the given context.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context

object NotificationsManagerHolder {
  lateinit var notificationsManager: NotificationsManager
    private set

  fun configure(context: Context, application: Application) {
    NotificationsManagerHolder.notificationsManager = NotificationsManager({context}, application)
  }
}
