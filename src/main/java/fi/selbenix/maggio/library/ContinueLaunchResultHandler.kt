/*
 * Runs the final launch steps once the continueLaunch step results are collected: it stores the
 * user token, sets up the paywall provider, logs readiness, notifies the launch listener, and then
 * refreshes content and registers the launch event.
 */
package fi.selbenix.maggio.library

/**
 * Finishes the app launch once the results of the continueLaunch steps are available.
 */
class ContinueLaunchResultHandler(private val launchStep: ContinueLaunchStep) : (List<Any>) -> Unit {
    override fun invoke(launchResults: List<Any>) {
        // The second result must be the user token string, so a list with fewer than two items or
        // a non-String second item throws.
        launchStep.app.setUserTokenInAnalytics(launchResults[1] as String)
        launchStep.app.configurePaywallHtmlProvider()

        launchStep.app.launchLogListener.onLogChanged("App ready to launch")
        launchStep.app.launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)

        // The listener is optional, and without one only this notification is skipped while the
        // later steps still run.
        launchStep.app.appLaunchListener?.onAppReadyToLaunch()

        launchStep.app.refreshContentAfterLaunch()
        launchStep.app.registerLaunchEvent()
    }
}
