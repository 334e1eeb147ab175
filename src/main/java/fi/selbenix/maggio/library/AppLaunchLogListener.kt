/*
 * Receives launch log lines and the progress value of each finished step.
 */
package fi.selbenix.maggio.library

interface AppLaunchLogListener {
    fun onLogChanged(message: String)
    fun onStepCompleted(step: Int)
}
