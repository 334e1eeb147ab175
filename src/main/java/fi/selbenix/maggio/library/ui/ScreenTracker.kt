package fi.selbenix.maggio.library.ui

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Knows which screen the user is on. Each change of screen is told to the listeners (e.g. the
 * analytics screen id).
 */
class ScreenTracker {
    interface ScreenTrackerListener {
        fun onUserNavigatedToNewScreen()
    }

    private val listeners = CopyOnWriteArrayList<ScreenTrackerListener>()

    var currentScreen: String? = null
        private set

    fun addListener(listener: ScreenTrackerListener) {
        listeners.addIfAbsent(listener)
    }

    fun currentScreenChanged(screenName: String) {
        currentScreen = screenName
        listeners.forEach { it.onUserNavigatedToNewScreen() }
    }
}

object ScreenTrackerHolder {
    private val screenTracker = ScreenTracker()

    fun getScreenTracker(): ScreenTracker = screenTracker
}
