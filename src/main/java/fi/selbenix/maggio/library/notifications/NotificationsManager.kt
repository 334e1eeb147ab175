/*
 * Turns incoming Firebase messages and notification bundles into toasts, server acknowledgements
 * and calls to a data handler supplied by the push configuration. Both processMessage overloads
 * hand their work to an AppStateExecutor, and processData is their common path. processData needs
 * a configuration, acknowledges the task when both a stored instance token and a task_id exist,
 * then passes the data to the handler either way. Registration updates run through the same
 * executor.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.collection.ArrayMap

import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder

import org.json.JSONException
import org.json.JSONObject

class NotificationsManager(
  private val contextProvider: () -> Context,
  private val application: Application
) {

  /**
   * contextProvider is invoked here at construction, and again later for each data handler and
   * toast, so it must return a usable context from the start.
   */
  private val preferences = PreferenceManager.getDefaultSharedPreferences(contextProvider.invoke())
  private val pushNotificationConfigProvider = PushNotificationConfigProviderHolder.getPushNotificationConfigProvider()
  private val registerer = PushNotificationRegisterer(contextProvider.invoke(), application)
  private val appStateExecutor = AppStateExecutor()

  private fun acknowledgeNotification(notificationRequestHandler: NotificationRequestHandler, appId: String, instanceToken: String, taskId: String) {
    val data = JSONObject()
    try {
      data.put("app_id", appId)
      data.put("firebase_registration_id", instanceToken)
      data.put("task_id", taskId)
    } catch (exception: JSONException) {
      Log.error(exception)
      return
    }
    notificationRequestHandler.acknowledge(data)
  }

  private fun handleNotification(data: Map<String, String>) {
    val dataHandler = pushNotificationConfigProvider.createPushNotificationDataHandler(contextProvider.invoke())
    dataHandler.handleNotification(data)
  }

  private fun processData(data: Map<String, String>?) {
    if (data == null) {
      Log.warn("Wrong data in FCM message")
      return
    }
    // Without a configuration the message is dropped, with no acknowledgement and no handler call.
    val config = pushNotificationConfigProvider.getPushNotificationConfig() ?: return
    val appId = config.appId
    val instanceToken = preferences.getString("push_instance_token", null)
    val taskId = data["task_id"]

    // A missing token or task_id only skips the acknowledgement; the data is still handled below.
    if (instanceToken != null && taskId != null) {
      acknowledgeNotification(NotificationRequestHandler, appId, instanceToken, taskId)
    } else {
      instanceToken ?: Log.warn("No token stored available.")
      taskId ?: Log.warn("Notification id is missing from  message")
    }

    handleNotification(data)
  }

  private fun processNotification(notification: RemoteMessage.Notification?) {
    val config = pushNotificationConfigProvider.getPushNotificationConfig()
    if (notification == null || config == null) {
      return
    }
    showNotificationToast(notification)
  }

  private fun showNotificationToast(notification: RemoteMessage.Notification) {
    // Toasts are shown from a thread with a looper, so the display is posted to the main thread.
    Handler(Looper.getMainLooper()).post {
      val context = contextProvider.invoke()
      Toast.makeText(context, notification.body, Toast.LENGTH_LONG).show()
    }
  }

  /**
   * True only when the bundle exists and holds a string under task_id; other contents are not
   * checked.
   */
  fun checkNotificationFromBundle(notificationBundle: Bundle?): Boolean {
    val taskId = notificationBundle?.getString("task_id")
    return taskId != null
  }

  fun processMessage(message: RemoteMessage) {
    val data = message.data
    // The data is recorded immediately, outside the executor.
    LatestNotificationTypeHolder.receivedData(data)
    appStateExecutor.execute{
      Log.info("Received push notification: $message")
      processNotification(message.notification)
      processData(message.data)
    }
  }

  fun processMessage(notificationBundle: Bundle?) {
    appStateExecutor.execute{
      notificationBundle?.let { bundle ->
        val dataMap = ArrayMap<String, String?>()
        dataMap["task_id"] = bundle.getString("task_id")
        val keys = pushNotificationConfigProvider.getPushNotificationDataKeys()
        keys.forEach { key ->
          dataMap[key] = bundle.getString(key)
        }
        @Suppress("UNCHECKED_CAST")
        processData(dataMap as Map<String, String>)
      }
    }
  }

  fun updateRegistration() {
    appStateExecutor.execute{
      registerer.updateRegistrationIfNeeded()
    }
  }
}
