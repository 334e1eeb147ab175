package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import fi.selbenix.maggio.library.ui.LibraryActivity

/**
 * Shows a push message as a system notification. Tapping it starts the main screen with the
 * message data (task_id and the article or issue keys) as extras, which its
 * NotificationIntentChecker then opens (the launcher would not hand them on).
 */
class NotificationDataForwarder(private val context: Context) : PushNotificationDataHandler {

    override fun handleNotification(data: Map<String, String>) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(context, LibraryActivity::class.java)
        data.forEach { (key, value) -> if (value != null) intent.putExtra(key, value) }
        val requestCode = data["task_id"]?.hashCode() ?: 0
        val pendingIntent = PendingIntent.getActivity(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat)
            .setContentTitle(data[NotificationAlertDescription.TITLE_KEY])
            .setContentText(data[NotificationAlertDescription.BODY_KEY])
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(requestCode, notification)
    }

    private companion object {
        const val CHANNEL_ID = "news"
    }
}
