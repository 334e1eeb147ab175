/*
 * Tracks whether a library sync is running, from the sync start and end local broadcasts, and
 * calls each listener with the new state. One shared instance lives in
 * RemoteDataUpdateCoordinatorHolder. listen must run before broadcasts are seen, and setUpdating
 * can also be called directly.
 */
package fi.selbenix.maggio.library.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Knows whether a library sync is running, from the SYNC_START / SYNC_END local broadcasts, and
 * tells its listeners when that changes.
 */
class RemoteDataUpdateCoordinator {
    /**
     * Volatile so that readers on other threads see the latest value without taking a lock.
     */
    @Volatile
    var isUpdating: Boolean = false
        private set

    /**
     * A copy-on-write list, so a listener can be added or removed while the listeners are being
     * called.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_SYNC_START -> setUpdating(true)
                ACTION_SYNC_END -> setUpdating(false)
            }
        }
    }

    /**
     * Starts listening for the sync broadcasts; later calls do nothing.
     */
    @Synchronized
    fun listen(context: Context) {
        // The flag and @Synchronized together make sure the receiver is registered at most once,
        // even when callers race.
        if (registered) return
        val filter = IntentFilter(ACTION_SYNC_START)
        filter.addAction(ACTION_SYNC_END)
        // The application context is used so the registration does not hold on to an activity.
        LocalBroadcastManager.getInstance(context.applicationContext).registerReceiver(receiver, filter)
        registered = true
    }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    fun setUpdating(updating: Boolean) {
        isUpdating = updating
        // Listeners run on the caller's thread, and each call notifies all of them even when the
        // value has not changed.
        listeners.forEach { it(updating) }
    }

    companion object {
        const val ACTION_SYNC_START = "fi.selbenix.maggio.library.intent.action.SYNC_START"
        const val ACTION_SYNC_END = "fi.selbenix.maggio.library.intent.action.SYNC_END"
    }
}

object RemoteDataUpdateCoordinatorHolder {
    val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
}
