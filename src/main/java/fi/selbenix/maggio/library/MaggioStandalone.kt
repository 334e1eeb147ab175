/*
 * Holds the single standalone app instance and tracks its launch state for registered listeners.
 * create builds the app, makes this object its launch listener and sets WAITING. The app's
 * callbacks then move the state to OK or RECOVERABLE_ERROR and notify listeners with any error
 * code. startResettingApp goes back to WAITING and restarts config sync, which is skipped if
 * create has not run.
 */
package fi.selbenix.maggio.library

import android.app.Application
import fi.selbenix.maggio.library.notifications.NotificationsManager

object MaggioStandalone : MaggioStandaloneApp.AppLaunchListener {

    private var maggioStandaloneApp: MaggioStandaloneApp? = null

    var state: AppState = AppState.UNINITIALIZED
        private set

    private val appStateListeners = mutableSetOf<AppStateListener>()

    /**
     * Error codes already reported, so each code is reported at most once for the object's
     * lifetime while listeners are still notified every time.
     */
    private val initErrorsSent = mutableSetOf<String>()

    private fun notifyAppStateListeners(errorCode: String?) {
        appStateListeners.toSet().forEach { it.onAppStateChanged(state, errorCode) }
    }

    fun addAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.add(appStateListener)
    }

    fun removeAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.remove(appStateListener)
    }

    fun create(
        application: Application,
        userProfile: UserProfile,
        notificationsManager: NotificationsManager
    ) {
        maggioStandaloneApp = MaggioStandaloneApp(
            application,
            userProfile,
            notificationsManager
        )
        // Routes the app's initialization results back to onAppInitializationFailed and
        // onAppReadyToLaunch.
        maggioStandaloneApp?.appLaunchListener = this
        state = AppState.WAITING
    }


    override fun onAppInitializationFailed(errorCode: String) {
        state = AppState.RECOVERABLE_ERROR
        if (!initErrorsSent.contains(errorCode)) {
            Librarian.reportError("App initialization failed with code $errorCode", null)

            initErrorsSent.add(errorCode)
        }
        notifyAppStateListeners(errorCode)
    }

    override fun onAppReadyToLaunch() {
        state = AppState.OK
        notifyAppStateListeners(errorCode = null)
    }

    fun startResettingApp() {
        // Listeners are not told about this WAITING change and hear only the next OK or error
        // result.
        state = AppState.WAITING
        maggioStandaloneApp?.startAppConfigSync()
    }

    fun setSdCardMissing() {
        // Like create and startResettingApp, this changes state without notifying listeners.
        state = AppState.SD_CARD_MISSING
    }

    interface AppStateListener {
        fun onAppStateChanged(state: AppState, errorCode: String?)
    }
}
