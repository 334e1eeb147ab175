/*
 * Fans out launch log messages and step completions to a set of registered listeners, while acting
 * as a launch log listener itself.
 */
package fi.selbenix.maggio.library

object MaggioLaunchLogListenerHolder : AppLaunchLogListener {

    /**
     * Because this is a set, adding the same listener twice still delivers each event to it once.
     */
    private val appLaunchLogListeners = mutableSetOf<AppLaunchLogListener>()

    fun addAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.add(listener)
    }

    fun removeAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.remove(listener)
    }

    override fun onLogChanged(message: String) {
        // Iterates over a copy so a listener can add or remove listeners during its callback
        // without disturbing the loop.
        appLaunchLogListeners.toSet().forEach { it.onLogChanged(message) }
    }

    override fun onStepCompleted(step: Int) {
        appLaunchLogListeners.toSet().forEach { it.onStepCompleted(step) }
    }
}
