package fi.selbenix.maggio.library.service

/**
 * Fetches the app config again (after sign-in or sign-out, for example).
 */
fun interface AppConfigUpdater {
    fun updateAppConfig(completion: (success: Boolean) -> Unit)
}
