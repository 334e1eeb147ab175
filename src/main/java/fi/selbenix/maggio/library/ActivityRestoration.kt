package fi.selbenix.maggio.library

import android.app.Activity
import android.os.Bundle

/**
 * Called before super.onCreate. When the process was recreated (or the activity started) before
 * the launch finished, the app is started again through its launcher activity and this activity
 * finishes.
 */
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    if (MaggioStandalone.state == AppState.OK) {
        return
    }
    val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
    activity.startActivity(intent)
    activity.finish()
}
